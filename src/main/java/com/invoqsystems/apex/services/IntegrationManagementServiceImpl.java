/*
 * Keeps every organisation's services in one list set by setIntegrationServices.
 * getIntegrationServices filters that list by organisation, and getIntegrationService searches the
 * filtered result for the person's organisation by name and domain.
 */
package com.invoqsystems.apex.services;

import com.invoqsystems.apex.model.Organization;
import com.invoqsystems.apex.model.Person;
import com.invoqsystems.apex.model.agent.integration.IntegrationService;

import java.util.ArrayList;
import java.util.List;

/**
 * IntegrationManagementService over the integration services it is given.
 */
public class IntegrationManagementServiceImpl implements IntegrationManagementService {

	private List<IntegrationService> integrationServices = new ArrayList<IntegrationService>();

	/********************************** Public Methods **************************************/

	public IntegrationService getIntegrationService(String serviceName, String domainName, Person person) {

		// Returns the first service whose name and domain both match exactly. A person with no
		// organisation only finds services whose organisation is also null.
		for (IntegrationService service : this.getIntegrationServices(person.getOrganization())) {
			if (service.getName().equals(serviceName) && service.getDomain().equals(domainName))
				return service;
		}
		return null;
	}

	public List<IntegrationService> getIntegrationServices(Organization organization) {

		List<IntegrationService> services = new ArrayList<IntegrationService>();
		for (IntegrationService service : this.integrationServices) {
			// Compares by identity: the service must hold the very Organization object the caller
			// passes, so a different object with the same id finds nothing.
			if (service.getOrganization() == organization)
				services.add(service);
		}
		return services;
	}

	/**
	 * No mobile gateway licence is installed with this gateway, so the licensing is never valid.
	 */
	public boolean hasValidMobileGatewayLicensing() {

		return false;
	}

	/********************************** Instance Accessor Methods ***************************/

	public void setIntegrationServices(List<IntegrationService> integrationServices) {

		this.integrationServices = integrationServices;
	}
}
