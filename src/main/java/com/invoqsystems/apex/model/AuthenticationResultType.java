package com.invoqsystems.apex.model;

/**
 * The possible results of an authentication.
 * SUCCESSFUL - the person was found and the credentials were accepted.
 * FAILED - the person was not found, the credentials were wrong or the person has no mobile access.
 */
public enum AuthenticationResultType {

	SUCCESSFUL,
	/**
	 * Unknown person and wrong password carry no person; missing mobile access carries the person.
	 */
	FAILED
}
