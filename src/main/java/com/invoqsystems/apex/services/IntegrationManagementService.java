package com.invoqsystems.apex.services;

import com.invoqsystems.apex.model.Organization;
import com.invoqsystems.apex.model.Person;
import com.invoqsystems.apex.model.agent.integration.IntegrationService;

import java.util.List;

/**
 * Manages the integration services of the organisations and the mobile gateway licensing.
 */
public interface IntegrationManagementService {

	/**
	 * @param serviceName the name of the service.
	 * @param domainName the domain of the service.
	 * @param person the person whose organisation holds the service.
	 * @return the service, or null if the person's organisation has no such service.
	 */
	IntegrationService getIntegrationService(String serviceName, String domainName, Person person);

	/**
	 * @param organization the organisation.
	 * @return the services of the organisation.
	 */
	List<IntegrationService> getIntegrationServices(Organization organization);

	/**
	 * @return true if a valid mobile gateway licence is installed.
	 */
	boolean hasValidMobileGatewayLicensing();
}
