package com.telviro.apex.mobilegateway.util;

/**
 * This represents the possible responseCodes returned from a call to MobileGatewaySession.submitRequest().
 * This is used in conjunction with ExternalServiceResponse, which tracks the returned object and the responseCode together.
 * SUCCESSFUL - external service request was successful
 * ERROR - External service request resulted in an unknown error.
 * UNAUTHORIZED - MobileGatewaySession is not authorized.
 * UNDEFINED_SERVICE - External service not defined.
 * INACTIVE_SERVICE - External service is inactive.
 * SUSPENDED_SERVICE - External service is suspended.
 * SERVICE_SHUTDOWN - External service is shutdown.
 * NO_AGENT - No active agents found for external service.
 * FAILOVER - External service request was successful, but required failover to a replicated agent.
 */
public enum ExternalServiceResponseCode {

	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering changes any stored or
	 * compared ordinals.
	 */
	UNAUTHORIZED,
	UNDEFINED_SERVICE,
	INACTIVE_SERVICE,
	SUSPENDED_SERVICE,
	SERVICE_SHUTDOWN,
	NO_AGENT,
	FAILOVER,
	ERROR,
	SUCCESSFUL;

	/**
	 * Printing a code yields its constant name, for example "NO_AGENT", so renaming a constant
	 * changes the text pages see.
	 */
	@Override
	public String toString() {
		return this.getName();
	}

	public String getName() {
		return this.name();
	}
}
