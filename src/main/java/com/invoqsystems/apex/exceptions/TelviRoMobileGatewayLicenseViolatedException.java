package com.invoqsystems.apex.exceptions;

/**
 * Thrown when the mobile gateway is used without a valid mobile gateway licence.
 */
public class TelviRoMobileGatewayLicenseViolatedException extends RuntimeException {

	static final long serialVersionUID = 0L;

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public TelviRoMobileGatewayLicenseViolatedException(String message) {

		super(message);
	}
}
