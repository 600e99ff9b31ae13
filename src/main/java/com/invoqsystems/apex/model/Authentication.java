package com.invoqsystems.apex.model;

/**
 * The result of an authentication together with the person it concerns (if one was found).
 */
public class Authentication {

	private AuthenticationResultType authenticationResult;
	private Person authenticatedPerson;

	/********************************** Constructors ****************************************/

	public Authentication(AuthenticationResultType authenticationResult, Person authenticatedPerson) {

		this.authenticationResult = authenticationResult;
		// The person is null when no person matched or the password was wrong, but set on FAILED
		// when found without mobile access.
		this.authenticatedPerson = authenticatedPerson;
	}

	/********************************** Public Methods **************************************/

	public AuthenticationResultType getAuthenticationResult() {

		return this.authenticationResult;
	}

	public Person getAuthenticatedPerson() {

		return this.authenticatedPerson;
	}
}
