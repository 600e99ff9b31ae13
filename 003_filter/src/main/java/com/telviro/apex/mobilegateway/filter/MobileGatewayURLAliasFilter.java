/*
 * Resolves the last path segment of the request URL as a URL alias key and always ends the request
 * with a redirect or an error; the filter chain is never continued. If the alias target contains
 * the gateway context path and a servlet context is present, it first logs in the user named by
 * the alias's username and company parameters. That login replaces the HTTP session with a new one
 * holding a MobileGatewaySession with the Authentication, which MobileGatewayAuthenticationFilter
 * reads later. Any other alias is redirected to directly with no authentication. An unknown key
 * gives 400, and a failed login gives 401.
 */
package com.telviro.apex.mobilegateway.filter;

import com.telviro.apex.mobilegateway.util.MobileGatewaySession;
import com.invoqsystems.apex.exceptions.TelviRoMobileGatewayLicenseViolatedException;
import com.invoqsystems.apex.model.Authentication;
import com.invoqsystems.apex.model.AuthenticationResultType;
import com.invoqsystems.apex.model.Person;
import com.invoqsystems.apex.model.alias.URLAlias;
import com.invoqsystems.apex.services.IntegrationManagementService;
import com.invoqsystems.apex.services.alias.URLAliasService;
import com.invoqsystems.apex.services.view.AuthenticationService;
import com.invoqsystems.foundation.utility.StringUtility;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.web.filter.GenericFilterBean;

public class MobileGatewayURLAliasFilter extends GenericFilterBean {

	protected final Logger log = Logger.getLogger(getClass());

	private static final String DEFAULT_USERNAME_PARAMETER_KEY = "username";
	private static final String DEFAULT_COMPANY_PARAMETER_KEY = "company";
	private static final String URL_PATH_SEPARATOR = "/"; // use a forward-slash as the separator, as URL's always use forward slashes
	/**
	 * The default context; setMobileGatewayContext keeps any configured value starting with a
	 * slash.
	 */
	private static final String DEFAULT_MOBILE_GATEWAY_CONTEXT = "/mg";

	// User injected variables
	private AuthenticationService authenticationService;
	/**
	 * These two services and authenticationService are injected. doFilter and
	 * authenticateUserByCompany use them without null checks.
	 */
	private IntegrationManagementService integrationManagmentService;
	private URLAliasService aliasService;
	/**
	 * Matched as a substring anywhere in the alias target URL, not only as a path prefix.
	 */
	private String mobileGatewayContext = DEFAULT_MOBILE_GATEWAY_CONTEXT;
	private String usernameParameterKey = DEFAULT_USERNAME_PARAMETER_KEY;
	private String companyParameterKey = DEFAULT_COMPANY_PARAMETER_KEY;
	
	public final void doFilter(ServletRequest request,
			ServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		
		if(request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			
			// Check for mobile gateway licensing
			if(!getIntegrationManagmentService().hasValidMobileGatewayLicensing()) {
				throw new TelviRoMobileGatewayLicenseViolatedException("Unauthorized access due to licensing restrictions.");
			}
			
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			
        	String requestURI = httpRequest.getRequestURL().toString();
			String identifier = requestURI.substring(requestURI.lastIndexOf(URL_PATH_SEPARATOR)); // Search for the last /
			if(identifier.startsWith(URL_PATH_SEPARATOR)) { identifier = identifier.substring(1); } // Remove the first /
			URLAlias alias = getAliasService().getURLAliasByKey(identifier);

			// Example: with the default "/mg", a target containing "/mg/" takes the
			// authenticate-then-redirect branch. A null servlet context sends even such an alias
			// to the plain redirect branch.
			if(alias != null) {
				
				// Check if the alias is breaking out of the MobileGateway application security layer
				if(alias.getTargetUrl().indexOf(getMobileGatewayContext()) > -1 &&
					getServletContext() != null) {
					
					// Authenticate user
					String username = alias.getParameter(getUsernameParameterKey());
					// An empty username is rejected with 401 before the authentication service is
					// called.
					if(StringUtility.isEmptyString(username)) {
						log.error("Authentication failed with empty username for alias: " + identifier);
						httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
						return;
					}
					
					// The company may be empty; authenticateUserByCompany then uses the overload
					// taking a numeric value.
					String company = alias.getParameter(getCompanyParameterKey());
					// authenticateUser has already sent 401 on failure, so nothing more may be
					// written here.
					if(!authenticateUser(username, company, httpRequest, httpResponse)) {
						return;
					}
					
					if(log.isDebugEnabled()) { log.debug("Found URL alias " + identifier + ": " + alias.getTargetUrl(true)); }
	
					// encodeRedirectURL can add the new session's ID to the URL when the servlet
					// container needs it to track the session.
					httpResponse.sendRedirect(httpResponse.encodeRedirectURL(alias.getTargetUrl(true)));
				} else {
					// This branch leaves the session untouched and redirects to the alias URL
					// without encoding it.
					if(log.isDebugEnabled()) { log.debug("Found URL alias " + identifier + ": " + alias.getAliasUrl()); }
					
					// This is not a MobileGateway URL, just redirect to where it says to go
					httpResponse.sendRedirect(alias.getAliasUrl());
				}
				
			} else {
				log.error("No URL alias found for: " + identifier);
				httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		} else {
			throw new ServletException("MobileGatewayURLAliasFilter only supports HTTP requests");
		}
	}

	/**
	 * Returns true only when the result is SUCCESSFUL and the person reports being authenticated.
	 * On any other outcome it sends 401 and returns false, and the caller must then write nothing
	 * further.
	 */
	private boolean authenticateUser(String username, String company, HttpServletRequest httpRequest, HttpServletResponse httpResponse) 
	throws ServletException, IOException {
		
		// Authenticate the user
		Authentication auth = authenticateUserByCompany(username, company);

		// Save the result
		Person person = auth.getAuthenticatedPerson();
		if(auth.getAuthenticationResult() == AuthenticationResultType.SUCCESSFUL && person.isAuthenticated()) {
			// Start a new session, in place of the one the request came with
			HttpSession session = httpRequest.getSession(false);
			if(session != null) {
				session.invalidate();
			}
			session = httpRequest.getSession(true);
			MobileGatewaySession mobileGatewaySession = new MobileGatewaySession();
			mobileGatewaySession.setAuthentication(auth);
			session.setAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION, mobileGatewaySession);
			return true;
		} else {
			// Check to see if this failed because they do not have mobile access on that person record
			if(auth.getAuthenticatedPerson() != null && !auth.getAuthenticatedPerson().getHasMobileAccess()) {
				log.error("Authentication failed for user: " + username + ". Reason: User does not have mobile access.");
			} else {
				log.error("Authentication failed for user: " + username);
			}
			httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return false;
	}

	public AuthenticationService getAuthenticationService() {
		return authenticationService;
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	public IntegrationManagementService getIntegrationManagmentService() {
		return integrationManagmentService;
	}

	public void setIntegrationManagmentService(
			IntegrationManagementService integrationManagmentService) {
		this.integrationManagmentService = integrationManagmentService;
	}

	public URLAliasService getAliasService() {
		return aliasService;
	}

	public void setAliasService(URLAliasService aliasService) {
		this.aliasService = aliasService;
	}

	public String getMobileGatewayContext() {
		return mobileGatewayContext;
	}

	/**
	 * Prepends a slash when it is missing, for example "mg" becomes "/mg". The argument must be
	 * non-null.
	 */
	public void setMobileGatewayContext(String mobileGatewayContext) {
		this.mobileGatewayContext = mobileGatewayContext;
		if(!this.mobileGatewayContext.startsWith(URL_PATH_SEPARATOR)) {
			this.mobileGatewayContext = URL_PATH_SEPARATOR + this.mobileGatewayContext;
		}
	}

	public String getUsernameParameterKey() {
		return usernameParameterKey;
	}

	public void setUsernameParameterKey(String usernameParameterKey) {
		this.usernameParameterKey = usernameParameterKey;
	}

	public String getCompanyParameterKey() {
		return companyParameterKey;
	}

	public void setCompanyParameterKey(String companyParameterKey) {
		this.companyParameterKey = companyParameterKey;
	}

	/**
	 * Uses the company overload when a company is given, otherwise the overload taking 1L.
	 */
	private Authentication authenticateUserByCompany(String username, String company) {
		if(!StringUtility.isEmptyString(company)) {
			return authenticationService.authenticateMobileGatewayURLAliasLogin(username, company);
		}
		return authenticationService.authenticateMobileGatewayURLAliasLogin(username, 1L);
	}
}
