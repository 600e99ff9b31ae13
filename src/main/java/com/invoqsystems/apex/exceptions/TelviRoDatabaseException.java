package com.invoqsystems.apex.exceptions;

/**
 * Thrown when the records behind a request cannot be read.
 */
public class TelviRoDatabaseException extends RuntimeException {

	static final long serialVersionUID = 0L;

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public TelviRoDatabaseException(String message) {

		super(message);
	}
}
