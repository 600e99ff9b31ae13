/*
 * Holds one person's login data, names, organisation, group memberships, account flags and custom
 * values as plain mutable state. AuthenticationServiceImpl matches people by target name and
 * organisation, compares the stored password, and sets authenticated once hasMobileAccess is true.
 * IntegrationService.isAccessibleBy calls hasRole for each group name it allows. The collection
 * setters keep the reference they are given, so later changes the caller makes to that collection
 * show through here.
 */
package com.invoqsystems.apex.model;

import com.invoqsystems.apex.access.AdministrativeGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A person of an organisation: the target name (user name) and password the person logs in with,
 * the groups the person belongs to, the account flags and the custom values keyed by field name.
 */
public class Person {

	private String targetName;
	private String password;
	private String firstName;
	private String lastName;
	private Organization organization;
	/**
	 * Starts empty so that hasRole returns false for a new person. AdministrativeGroup does not
	 * override equals or hashCode, so two group objects with the same name both stay in the set.
	 */
	private Set<AdministrativeGroup> administrativeGroups = new HashSet<AdministrativeGroup>();
	private Map<String, CustomValue> customValueMap = new HashMap<String, CustomValue>();
	private boolean hasMobileAccess;
	private boolean mergedAccount;
	private boolean companyAdmin;
	private boolean superAdmin;
	private boolean noAccessUser;
	private boolean user;
	/**
	 * Set to true by AuthenticationServiceImpl when a login succeeds.
	 */
	private boolean authenticated;

	/********************************** Public Methods **************************************/

	/**
	 * Returns true if the person belongs to a group of the given name.
	 * @param roleName the name of the group.
	 * @return true if the person has the role.
	 */
	public boolean hasRole(String roleName) {

		// A linear scan with case-sensitive equals: with only the group "Admins",
		// hasRole("Admins") is true and hasRole("admins") is false. Each group needs a non-null
		// name, since its name is the receiver of equals.
		for (AdministrativeGroup group : this.administrativeGroups) {
			if (group.getName().equals(roleName))
				return true;
		}
		return false;
	}

	/********************************** Instance Accessor Methods ***************************/

	public String getTargetName() {

		return this.targetName;
	}

	public void setTargetName(String targetName) {

		this.targetName = targetName;
	}

	public String getPassword() {

		return this.password;
	}

	public void setPassword(String password) {

		this.password = password;
	}

	public String getFirstName() {

		return this.firstName;
	}

	public void setFirstName(String firstName) {

		this.firstName = firstName;
	}

	public String getLastName() {

		return this.lastName;
	}

	public void setLastName(String lastName) {

		this.lastName = lastName;
	}

	public Organization getOrganization() {

		return this.organization;
	}

	public void setOrganization(Organization organization) {

		this.organization = organization;
	}

	public Set<AdministrativeGroup> getAdministrativeGroups() {

		// Returns the live set, so groups added through it count in hasRole at once.
		return this.administrativeGroups;
	}

	public void setAdministrativeGroups(Set<AdministrativeGroup> administrativeGroups) {

		this.administrativeGroups = administrativeGroups;
	}

	public Map<String, CustomValue> getCustomValueMap() {

		return this.customValueMap;
	}

	public void setCustomValueMap(Map<String, CustomValue> customValueMap) {

		this.customValueMap = customValueMap;
	}

	/**
	 * Read by AuthenticationServiceImpl: false makes every login of this person fail, though the
	 * failed result still carries the person.
	 */
	public boolean getHasMobileAccess() {

		return this.hasMobileAccess;
	}

	public void setHasMobileAccess(boolean hasMobileAccess) {

		this.hasMobileAccess = hasMobileAccess;
	}

	public boolean isMergedAccount() {

		return this.mergedAccount;
	}

	public void setMergedAccount(boolean mergedAccount) {

		this.mergedAccount = mergedAccount;
	}

	public boolean isCompanyAdmin() {

		return this.companyAdmin;
	}

	public void setCompanyAdmin(boolean companyAdmin) {

		this.companyAdmin = companyAdmin;
	}

	public boolean isSuperAdmin() {

		return this.superAdmin;
	}

	public void setSuperAdmin(boolean superAdmin) {

		this.superAdmin = superAdmin;
	}

	public boolean isNoAccessUser() {

		return this.noAccessUser;
	}

	public void setNoAccessUser(boolean noAccessUser) {

		this.noAccessUser = noAccessUser;
	}

	public boolean isUser() {

		return this.user;
	}

	public void setUser(boolean user) {

		this.user = user;
	}

	public boolean isAuthenticated() {

		return this.authenticated;
	}

	public void setAuthenticated(boolean authenticated) {

		this.authenticated = authenticated;
	}
}
