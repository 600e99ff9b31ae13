package com.invoqsystems.apex.exceptions;

/**
 * Thrown when a user without mobile access tries to log in to the mobile gateway.
 */
public class TelviRoNonMobileUserException extends RuntimeException {

	static final long serialVersionUID = 0L;

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public TelviRoNonMobileUserException(String message) {

		super(message);
	}
}
