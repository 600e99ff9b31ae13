/*
 * Wraps a Person for the mobile gateway, copying its custom values into a map keyed by lower-case
 * field name and passing name, role and admin-flag queries to the wrapped Person. The two-argument
 * constructor goes through setPerson, which copies the custom values and loads the administrative
 * groups. Service lists come from the IntegrationManagementService on each call, looked up by the
 * person's organization, and may be filtered by access and sorted. With the no-argument
 * constructor, person stays null and the custom value map stays empty.
 */
package com.telviro.apex.mobilegateway.view;

import com.invoqsystems.apex.access.AdministrativeGroup;
import com.invoqsystems.apex.model.CustomValue;
import com.invoqsystems.apex.model.CustomValueImpl;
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

/**
 * Class to hold information about an APEX user in a cached form.
 */
public class MobileGatewayUser {
	/** The Log4J logger for this class */
    protected final Logger log = Logger.getLogger(this.getClass());

	private Person person;
	
	private Map<String,CustomValue> customValues;
	
	private IntegrationManagementService integrationManagementService;
	
	public MobileGatewayUser() {
	}
	
	public MobileGatewayUser(Person person, IntegrationManagementService integrationManagementService) {
		if (log.isDebugEnabled()) {
			// The person must be non-null even with debug off, because setPerson dereferences it
			// too.
			log.debug("Creating mobile user object for: " + person.getTargetName());
		}
		setPerson(person);
		this.integrationManagementService = integrationManagementService;
	}

	/**
	 * Returns the value of a custom field, decrypted if necessary
	 */
	public String getCustomField(String customFieldName) {
		return getCustomField(customFieldName, true);
	}
	
	public String getCustomField(String customFieldName, boolean decryptData) {
		// Keys are lower-cased both here and when stored, so "Region" and "REGION" find the same
		// entry.
		CustomValue value = getCustomValues().get(customFieldName.toLowerCase());
		
		if (value == null)
			return null;
		
		// The decrypting wrapper is built on each call and the cached value is left as stored, so
		// passing false returns the stored string unchanged.
		if (decryptData)
			value = new DecryptedCustomValueImpl(value);
		
		return value.getValue();
	}
	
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
        // Access is decided by the service itself against the wrapped person.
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
		List<String> names = new ArrayList<String>();
		for (IntegrationService service : getServices())
			names.add(service.getName());
		return names;
	}
    
    public List<String> getServiceNamesByRoles() {
        List<String> names = new ArrayList<String>();
        // Keeps the order of getServices, unlike getAccessibleServices, which sorts its result.
        for (IntegrationService service : getServices())
            if (hasAccess(service))
                names.add(service.getName());
        return names;
    }
	
	public List<IntegrationService> getServices() {
		// Without a management service this returns a new empty list, so every service-listing
		// method then returns an empty list.
		if (integrationManagementService == null)
			return new ArrayList<IntegrationService>();
		return this.integrationManagementService.getIntegrationServices(getPerson()
				.getOrganization());
	}
	
	public List<IntegrationService> getAccessibleServices() {
		List<IntegrationService> services = getServices();
		
		List<IntegrationService> accessibleServices = new ArrayList<IntegrationService>();
		for (IntegrationService service : services) {
			if(hasAccess(service)) {
				accessibleServices.add(service);
			}
		}
		// Only the new filtered list is sorted, not the list returned by getServices.
		Collections.sort(accessibleServices, new IntegrationServiceComparator());
		return accessibleServices;
	}
	
	private void setPerson(Person person) {
		this.person = person;
		initializeData();
	}
	
	/**
	 * Forces loading of the person's lazily initialized collections.
	 */
	private void initializeData() {
		updateCustomValues(person.getCustomValueMap().values());
		// The result is discarded; the call is made only so the groups get loaded.
		person.getAdministrativeGroups().isEmpty();
	}
	
	private Map<String,CustomValue> getCustomValues() {
		if (customValues == null) {
			this.customValues = new HashMap<String,CustomValue>();
		}

		return customValues;
	}
	
	/**
	 * Replaces the cached custom values with copies of the given ones,
	 * keyed by lower-case custom field name.
	 */
	private void updateCustomValues(Collection<CustomValue> customValues) {
		// Clearing first means a repeated call replaces the cached values instead of merging with
		// them.
		getCustomValues().clear();

		for (CustomValue cv : customValues) {
			CustomValue value = new CustomValueImpl();

			value.setCustomField(cv.getCustomField());
			value.setId(cv.getId());
			value.setValue(cv.getValue());
			
			// Field names that differ only in case share a key, so the later value in iteration
			// order overwrites the earlier one.
			getCustomValues().put(value.getCustomField().getName().toLowerCase(), value);
		}
	}

	public Person getPerson() {
		return person;
	}


}
