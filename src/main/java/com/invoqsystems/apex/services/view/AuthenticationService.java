package com.invoqsystems.apex.services.view;

import com.invoqsystems.apex.model.Authentication;

/**
 * Authenticates the people who log in to the mobile gateway.
 */
public interface AuthenticationService {

	/**
	 * Authenticates a person of a company with a password.
	 * @param username the target name of the person.
	 * @param password the person's password.
	 * @param companyName the name of the person's organisation.
	 * @param timeout the client session timeout.
	 * @return SUCCESSFUL with the authenticated person, or a failed result, which carries the person
	 *         when the person was found but has no mobile access.
	 */
	Authentication authenticateMobileGatewayLogin(String username, String password, String companyName, int timeout);

	/**
	 * Authenticates the person of a URL alias (the alias is the credential) in the company of that name.
	 */
	Authentication authenticateMobileGatewayURLAliasLogin(String username, String companyName);

	/**
	 * Authenticates the person of a URL alias (the alias is the credential) in the company of that id.
	 */
	Authentication authenticateMobileGatewayURLAliasLogin(String username, Long companyId);
}
