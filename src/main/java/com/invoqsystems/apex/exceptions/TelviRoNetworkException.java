package com.invoqsystems.apex.exceptions;

/**
 * Thrown when an integration agent cannot be reached.
 */
public class TelviRoNetworkException extends RuntimeException {

	static final long serialVersionUID = 0L;

	/**
	 * Takes no message; every instance carries the same fixed text.
	 */
	public TelviRoNetworkException() {

		super("Unable to connect to the integration agent.");
	}
}
