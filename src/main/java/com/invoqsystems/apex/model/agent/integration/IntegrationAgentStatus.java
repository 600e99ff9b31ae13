package com.invoqsystems.apex.model.agent.integration;

/**
 * The status of an integration agent.
 */
public enum IntegrationAgentStatus {

	ACTIVE,
	INACTIVE
}
