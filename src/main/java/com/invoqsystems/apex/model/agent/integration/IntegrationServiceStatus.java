package com.invoqsystems.apex.model.agent.integration;

/**
 * The status of an integration service, overall or on one agent.
 */
public enum IntegrationServiceStatus {

	ACTIVE,
	INACTIVE,
	SUSPENDED,
	SHUTDOWN
}
