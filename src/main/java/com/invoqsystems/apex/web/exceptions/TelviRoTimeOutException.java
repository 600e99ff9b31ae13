package com.invoqsystems.apex.web.exceptions;

/**
 * Thrown when an integration agent does not answer within the timeout.
 */
public class TelviRoTimeOutException extends RuntimeException {

	static final long serialVersionUID = 0L;

	/**
	 * Fixed message; the exception is unchecked.
	 */
	public TelviRoTimeOutException() {

		super("The integration agent did not answer in time.");
	}
}
