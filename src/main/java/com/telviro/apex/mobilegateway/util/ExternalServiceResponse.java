package com.telviro.apex.mobilegateway.util;

/**
 * This class is used to contain the returned objects from a call to MobileGatewaySession.submitRequest().
 * It includes the responseCode returned from the request, as well as the response (if any).
 */
public class ExternalServiceResponse {

	/**
	 * Not null-checked, so a caller passing null gets null back from getResponseCode.
	 */
	private ExternalServiceResponseCode responseCode;
	private Object response;

	/********************************** Constructors ****************************************/

	public ExternalServiceResponse(Object response, ExternalServiceResponseCode responseCode) {

		this.response = response;
		this.responseCode = responseCode;
	}

	/**
	 * For outcomes that carry no payload; getResponse then returns null, so check the code first.
	 */
	public ExternalServiceResponse(ExternalServiceResponseCode responseCode) {

		this.response = null;
		this.responseCode = responseCode;
	}

	/********************************** Public Methods **************************************/

	public ExternalServiceResponseCode getResponseCode() {

		return this.responseCode;
	}

	public Object getResponse() {

		return this.response;
	}
}
