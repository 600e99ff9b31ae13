/*
 * Wraps a Person for the mobile gateway, exposing its names, roles and admin flags, and the
 * integration services of its organization. The constructor stores the person through setPerson,
 * which runs initializeData. That copies every custom value into a map keyed by the lowercased
 * field name, each wrapped in DecryptedCustomValueImpl, and touches the administrative groups.
 * Service lists come from the IntegrationManagementService given at construction and are empty
 * without one. Access checks defer to IntegrationService.isAccessibleBy with the wrapped person.
 */
package com.telviro.apex.mobilegateway.view;

import com.invoqsystems.apex.access.AdministrativeGroup;
import com.invoqsystems.apex.model.CustomValue;
import com.invoqsystems.apex.model.DecryptedCustomValueImpl;
import com.invoqsystems.apex.model.Person;
import com.invoqsystems.apex.model.agent.integration.IntegrationService;
import com.invoqsystems.apex.model.agent.integration.IntegrationServiceComparator;
import com.invoqsystems.apex.services.IntegrationManagementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MobileGatewayUser {

	/**
	 * Logger for this class.
	 */
	protected final Logger log = Logger.getLogger(this.getClass());

	private Person person = null;
	
	private Map<String, DecryptedCustomValueImpl> customValues = null;
	private IntegrationManagementService integrationManagementService = null;
	
	public MobileGatewayUser() {
	}

	/**
	 * Custom values are copied once here through setPerson, so later changes to the Person's
	 * custom value map are not seen by getCustomField or hasCustomField.
	 */
	public MobileGatewayUser(Person person, IntegrationManagementService integrationManagementService) {
		if (log.isDebugEnabled()) {
			log.debug("Creating mobile user object for: " + person.getTargetName());
		}
		this.setPerson(person);
		this.integrationManagementService = integrationManagementService;
	}
	
	// This is case insensitive
	public String getCustomField(String customFieldName) {
		
		// The name is lowercased to match the keys built in updateCustomValues, so "Region" and
		// "REGION" both find the entry stored under "region".
		CustomValue storedValue = getCustomValues().get(customFieldName.toLowerCase());
		
		if (storedValue == null) {
			return null;
		}
		else {
			// The stored entry is wrapped in a fresh DecryptedCustomValueImpl and only its value
			// string is returned; the map entry itself is never handed out.
			DecryptedCustomValueImpl value = new DecryptedCustomValueImpl(storedValue);
			return value.getValue();
		}
	}
	
	// Case insensitive 
	public boolean hasCustomField(String customFieldName) {
		return getCustomValues().containsKey(customFieldName.toLowerCase());
	}
	
	public String getTargetName() {
		return person.getTargetName();
	}
	
	public String getFirstName() {
		return person.getFirstName();
	}
	
	public String getLastName() {
		return person.getLastName();
	}
	
	public Set<AdministrativeGroup> getRoles() {
		return person.getAdministrativeGroups();
	}
	
	public boolean hasAccess(IntegrationService service) {
		return service.isAccessibleBy(person);
	}
	
	public boolean hasRole(AdministrativeGroup role) {
		Set<AdministrativeGroup> roles = getRoles();
		return roles.contains(role);
	}
	
	public boolean hasRole(String roleName) {
		return person.hasRole(roleName);
	}
	
	public boolean isMergedAccount() {
		return person.isMergedAccount();
	}
	
	public boolean isCompanyAdmin() {
		return person.isCompanyAdmin();
	}
	
	public boolean isSuperAdmin() {
		return person.isSuperAdmin();
	}
	
	public boolean isNoAccessUser() {
		return person.isNoAccessUser();
	}
	
	public boolean isUser() {
		return person.isUser();
	}
	
	public List<String> getServiceNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (IntegrationService service : getServices()) {
			names.add(service.getName());
		}
		return names;
	}

	/**
	 * Filters by hasAccess like getAccessibleServices, but keeps the management service's order
	 * instead of sorting.
	 */
	public List<String> getServiceNamesByRoles() {
		ArrayList<String> names = new ArrayList<String>();
		for (IntegrationService service : getServices()) {
			if (this.hasAccess(service)) {
				names.add(service.getName());
			}
		}
		return names;
	}

	public List<IntegrationService> getServices() {
		if (integrationManagementService == null) {
			return new ArrayList<IntegrationService>();
		}
		// Nothing is cached, so every service-related call queries the management service again
		// for the person's organization.
		return integrationManagementService.getIntegrationServices(this.getPerson().getOrganization());
	}
	
	public List<IntegrationService> getAccessibleServices() {
		
		List<IntegrationService> services = getServices();
		List<IntegrationService> accessibleServices = new ArrayList<IntegrationService>();
		
		for (IntegrationService service : services) {
			if (hasAccess(service)) {
				accessibleServices.add(service);
			}
		}

		Collections.sort(accessibleServices, new IntegrationServiceComparator());
		return accessibleServices;
	}

	private void setPerson(Person person) {
		this.person = person;
		initializeData();
	}
	
	private void initializeData() {
		
		updateCustomValues(person.getCustomValueMap().values());
		
		person.getAdministrativeGroups().isEmpty(); // Just to force loading
	}
	
	/**
	 * Lazy creation means the no-arg constructor gives empty custom field lookups (null or false)
	 * instead of a NullPointerException.
	 */
	private Map<String, DecryptedCustomValueImpl> getCustomValues() {
		if (customValues == null) {
			customValues = new HashMap<String, DecryptedCustomValueImpl>();
		}
		return customValues;
	}
	
	private void updateCustomValues(Collection<CustomValue> customValues) {
		
		// Clearing first makes the map hold only the given collection; when two field names match
		// after lowercasing, the later one in iteration order overwrites the earlier.
		getCustomValues().clear();
		
		for (CustomValue value : customValues) {
			
			DecryptedCustomValueImpl decryptedValue = new DecryptedCustomValueImpl(value);
			
			getCustomValues().put(value.getCustomField().getName().toLowerCase(), decryptedValue);
		}
	}
	
	public Person getPerson() {
		return person;
	}
}
