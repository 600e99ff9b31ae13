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

/**
 * Turns the last path segment of a request URL into a redirect. The authentication, integration
 * management and alias services must all be set before the first request.
 */
public class MobileGatewayURLAliasFilter extends GenericFilterBean
{
	protected final Logger log = Logger.getLogger( getClass() );

	private final static String DEFAULT_USERNAME_PARAMETER_KEY = "username";
	private final static String DEFAULT_COMPANY_PARAMETER_KEY = "company";

	private final static String URL_PATH_SEPARATOR = "/";
	private final static String DEFAULT_MOBILE_GATEWAY_CONTEXT = URL_PATH_SEPARATOR + "mg";

	private AuthenticationService authenticationService;
	private IntegrationManagementService integrationManagmentService;
	private URLAliasService aliasService;
	private String mobileGatewayContext = DEFAULT_MOBILE_GATEWAY_CONTEXT;
	private String usernameParameterKey = DEFAULT_USERNAME_PARAMETER_KEY;
	private String companyParameterKey = DEFAULT_COMPANY_PARAMETER_KEY;

	/**
	 * {@inheritDoc}
	 * 
	 * Resolves the URL alias named by the last path segment of the request URL. Aliases targeting the
	 * mobile gateway authenticate the alias user and redirect to the target URL; all other aliases
	 * simply redirect to the alias URL.
	 */
	public final void doFilter ( ServletRequest request, ServletResponse response, FilterChain filterChain )
	        throws ServletException, IOException
	{
		if ( ( request instanceof HttpServletRequest ) && ( response instanceof HttpServletResponse ) )
		{
			// Licensing is checked first, so every HTTP request fails here when licensing is
			// invalid, even one with an unknown alias.
			if ( this.getIntegrationManagmentService().hasValidMobileGatewayLicensing() == false )
				throw new TelviRoMobileGatewayLicenseViolatedException( "Unauthorized access due to licensing restrictions." );

			HttpServletRequest httpReq = (HttpServletRequest) request;
			HttpServletResponse httpRes = (HttpServletResponse) response;

			// parse the URL. The identifier is the last path segment.
			String url = httpReq.getRequestURL().toString();

			String aliasKey = url.substring( url.lastIndexOf( URL_PATH_SEPARATOR ) );
			if ( aliasKey.startsWith( URL_PATH_SEPARATOR ) )
				aliasKey = aliasKey.substring( 1 );

			URLAlias alias = this.getAliasService().getURLAliasByKey( aliasKey );

			// An unknown key answers 400 and does not call the chain.
			if ( alias == null )
			{
				log.error( "No URL alias found for: " + aliasKey );
				httpRes.sendError( HttpServletResponse.SC_BAD_REQUEST );

				return;
			}
			else
			{
				// This is a substring match on the target URL, against "/mg" by default. Only
				// these aliases use their username and company parameters. A null servlet context
				// also falls back to the plain redirect below.
				if ( alias.getTargetUrl().indexOf( getMobileGatewayContext() ) > -1
				        && this.getServletContext() != null )
				{
					String username = alias.getParameter( getUsernameParameterKey() );

					// An empty username is refused with 401 before the authentication service is
					// called.
					if ( StringUtility.isEmptyString( username ) )
					{
						log.error( "Authentication failed with empty username for alias: " + aliasKey );
						httpRes.sendError( HttpServletResponse.SC_UNAUTHORIZED );
						return;
					}
					// May be empty. authenticateUserByCompany then authenticates against the
					// default company id.
					String companyName = alias.getParameter( getCompanyParameterKey() );

					// Attempts to authenticate the alias user
					if ( !this.authenticateUser( username, companyName, httpReq, httpRes ) )
					{
						// authenticateUser has already sent the 401.
						return;
					}
					else
					{
						if ( log.isDebugEnabled() )
							log.debug( "Found URL alias " + aliasKey + ": " + alias.getTargetUrl( true ) );
						// encodeRedirectURL can carry the id of the session just created when
						// cookies are not in use, so the authenticated session survives the
						// redirect.
						httpRes.sendRedirect( httpRes.encodeRedirectURL( alias.getTargetUrl( true ) ) );
						return;
					}
				}
				else
				{
					if ( log.isDebugEnabled() )
						log.debug( "Found URL alias " + aliasKey + ": " + alias.getAliasUrl() );
					httpRes.sendRedirect( alias.getAliasUrl() );
					return;
				}
			}
		}
		else
		{
			// Only HTTP requests and responses can be resolved.
			throw new ServletException( "MobileGatewayURLAliasFilter only supports HTTP requests" );
		}
	}

	/**
	 * Authenticates the user of a URL alias. On success a new mobile gateway session holding the
	 * authentication is stored in the HTTP session; otherwise a 401 error is sent.
	 * 
	 * @param username
	 * @param companyName
	 * @param httpRequest
	 * @param httpResponse
	 * @return true if the user was authenticated
	 */
	@SuppressWarnings ( "deprecation" )
	private boolean authenticateUser ( String username, String companyName, HttpServletRequest httpRequest,
	        HttpServletResponse httpResponse ) throws ServletException, IOException
	{
		// Sends 401 on any result other than a successful, authenticated person. On success it
		// replaces the HTTP session with a new one holding a MobileGatewaySession for that person.
		Authentication a = authenticateUserByCompany( username, companyName );

		Person p = a.getAuthenticatedPerson();
		// p is dereferenced only after a SUCCESSFUL result, which must therefore carry a person.
		if ( a.getAuthenticationResult() == AuthenticationResultType.SUCCESSFUL && p.isAuthenticated() )
		{
			// Create a new session for the mobile user, in place of the one the request came with...
			HttpSession session = httpRequest.getSession( false );
			// Invalidating first means no attribute of the incoming session, including an earlier
			// MobileGatewaySession, carries over, and the session id changes.
			if ( session != null )
				session.invalidate();
			session = httpRequest.getSession( true );

			MobileGatewaySession mobileGatewaySession = new MobileGatewaySession();
			mobileGatewaySession.setAuthentication( a );
			session.setAttribute( MobileGatewaySession.MOBILE_GATEWAY_SESSION, mobileGatewaySession );

			return true;
		}

		// The lack of mobile access is told apart only in the log. The client gets the same 401
		// either way.
		if ( a.getAuthenticatedPerson() != null
		        && a.getAuthenticatedPerson().getHasMobileAccess() == false )
		{
			log.error( "Authentication failed for user: " + username + ". " + "Reason: User does not have mobile access." );
		}
		else
		{
			log.error( "Authentication failed for user: " + username );
		}
		httpResponse.sendError( HttpServletResponse.SC_UNAUTHORIZED );
		return false;
	}

	/**
	 * @return AuthenticationService
	 */
	public AuthenticationService getAuthenticationService()
	{
		return this.authenticationService;
	}

	/**
	 * @param authenticationService
	 */
	public void setAuthenticationService ( AuthenticationService authenticationService )
	{
		this.authenticationService = authenticationService;
	}

	/**
	 * @return IntegrationManagementService
	 */
	public IntegrationManagementService getIntegrationManagmentService ()
	{
		return integrationManagmentService;
	}

	/**
	 * @param integrationManagmentService
	 */
	public void setIntegrationManagmentService ( IntegrationManagementService integrationManagmentService )
	{
		this.integrationManagmentService = integrationManagmentService;
	}

	/**
	 * @return URLAliasService
	 */
	public URLAliasService getAliasService ()
	{
		return aliasService;
	}

	/**
	 * @param aliasService
	 */
	public void setAliasService ( URLAliasService aliasService )
	{
		this.aliasService = aliasService;
	}

	/**
	 * @return the mobileGatewayContext
	 */
	public String getMobileGatewayContext ()
	{
		return mobileGatewayContext;
	}

	/**
	 * Sets the URL context for the mobile gateway application. Aliases with targets NOT including this context will
	 * ignore any parameters and simply perform the URL redirect.
	 * 
	 * @param mobileGatewayContext the application context path prefixed with a forward slash
	 */
	public void setMobileGatewayContext ( String mobileGatewayContext )
	{
		// A value without a leading slash gets one, so "mg" becomes "/mg". A null argument throws
		// NullPointerException at startsWith.
		this.mobileGatewayContext = mobileGatewayContext;
		// We want to add a '/' to the beginning of this contextpath if it is missing.
		if ( this.mobileGatewayContext.startsWith( URL_PATH_SEPARATOR ) == false )
			this.mobileGatewayContext = URL_PATH_SEPARATOR + this.mobileGatewayContext;
	}

	/**
	 * Returns the URL parameter key for the authenticating user. Some URL aliases will pass the
	 * username explicitly in the query parameter list. This value specifies the key they will look
	 * for.
	 * 
	 * @return the usernameParameterKey
	 */
	public String getUsernameParameterKey ()
	{
		return usernameParameterKey;
	}

	/**
	 * Sets the URL parameter key for the authenticating user.
	 * 
	 * @param usernameParameterKey the usernameParameterKey to set
	 */
	public void setUsernameParameterKey ( String usernameParameterKey )
	{
		this.usernameParameterKey = usernameParameterKey;
	}

	/**
	 * @return the companyParameterKey
	 */
	public String getCompanyParameterKey ()
	{
		return companyParameterKey;
	}

	/**
	 * @param companyParameterKey the companyParameterKey to set
	 */
	public void setCompanyParameterKey ( String companyParameterKey )
	{
		this.companyParameterKey = companyParameterKey;
	}

	/**
	 * A null or empty company name selects the overload that takes a company id.
	 */
	private Authentication authenticateUserByCompany ( String username, String companyName )
	{
		if ( !StringUtility.isEmptyString( companyName ) )
		{
			return authenticationService.authenticateMobileGatewayURLAliasLogin( username, companyName );
		}
		else
		{
			// Without a company name the default company id is used.
			return authenticationService.authenticateMobileGatewayURLAliasLogin( username, 1L );
		}
	}
}
