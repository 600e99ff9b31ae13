package com.telviro.apex.mobilegateway.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds an external service request built with MobileGatewaySession.createExternalServiceRequest()
 * and sent with MobileGatewaySession.send(): the action, service and domain, the tokens (the parameters of the
 * action, filled by the caller) and an optional timeout in milliseconds.
 */
public class ExternalServiceRequest {

	private final MobileGatewaySession session;
	private String action;
	private String service;
	private String domain;
	/**
	 * Filled by the caller through getTokens(). send() passes this map unchanged, and it is
	 * serialised into the request's params element.
	 */
	private Map<String, Object> tokens = new HashMap<String, Object>();
	/**
	 * Null sets no timeout on the call, leaving the transport defaults.
	 */
	private Long timeout;

	/********************************** Constructors ****************************************/

	public ExternalServiceRequest(MobileGatewaySession session) {

		this.session = session;
	}

	/********************************** Public Methods **************************************/

	public String getAction() {

		return this.action;
	}

	public void setAction(String action) {

		this.action = action;
	}

	public String getService() {

		return this.service;
	}

	public void setService(String service) {

		this.service = service;
	}

	public String getDomain() {

		return this.domain;
	}

	public void setDomain(String domain) {

		this.domain = domain;
	}

	public Map<String, Object> getTokens() {

		return this.tokens;
	}

	public Long getTimeout() {

		return this.timeout;
	}

	public void setTimeout(Long timeout) {

		this.timeout = timeout;
	}
}
