package com.telviro.apex.mobilegateway.filter;

import com.telviro.apex.mobilegateway.util.MobileGatewaySession;
import com.invoqsystems.apex.exceptions.TelviRoMobileGatewayLicenseViolatedException;
import com.invoqsystems.apex.model.alias.URLAlias;
import com.invoqsystems.apex.services.IntegrationManagementService;
import com.invoqsystems.apex.services.alias.URLAliasService;
import com.invoqsystems.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter that enforces mobile gateway licensing, keeps a mobile gateway session in the HTTP session and,
 * for authorized sessions, adds the parameters of a URL alias to the request.
 * 
 */
public class MobileGatewayAuthenticationFilter extends GenericFilterBean
{
	protected final Logger log = Logger.getLogger( getClass() );

	private IntegrationManagementService integrationManagmentService;

	private URLAliasService aliasService;

	/**
	 * {@inheritDoc}
	 * 
	 * Checks the mobile gateway licensing and ensures an existing HTTP session holds a mobile gateway
	 * session. If the session is authorized and an alias identifier was passed, the request is wrapped
	 * so that the alias parameters are visible to the following handlers.
	 */
	public final void doFilter ( ServletRequest request, ServletResponse response, FilterChain filterChain )
	        throws ServletException, IOException
	{
		// Without a servlet context the filter has not been set up, so every request fails.
		if ( getServletContext() == null )
		{
			throw new ServletException( "MobileGateway failed to startup properly.  "
			        + "Please contact your site administrator." );
		}
		else if ( ( request instanceof HttpServletRequest ) && ( response instanceof HttpServletResponse ) )
		{
			HttpServletRequest httpReq = (HttpServletRequest) request;
			HttpServletResponse httpRes = (HttpServletResponse) response;

			// Licensing is checked on every HTTP request before any session work; a failure throws
			// out of the filter.
			if ( this.getIntegrationManagmentService().hasValidMobileGatewayLicensing() == false )
				throw new TelviRoMobileGatewayLicenseViolatedException( "Unauthorized access due to licensing restrictions." );

			// Check if there is already a mobilegatewaysession.
			MobileGatewaySession mobileGatewaySession = null;

			// Validate that the user is authorized.
			HttpSession httpSession = httpReq.getSession( false );
			// getSession(false) creates no session, so a request without one gets no mobile
			// gateway session and skips alias handling.
			if ( httpSession != null )
			{
				mobileGatewaySession = (MobileGatewaySession) httpSession
				        .getAttribute( MobileGatewaySession.MOBILE_GATEWAY_SESSION );

				if ( mobileGatewaySession == null )
				{
					if ( log.isDebugEnabled() )
						log.debug( "Creating a mobile gateway session." );
					mobileGatewaySession = new MobileGatewaySession();
					// Stored so later requests of the same HTTP session find and reuse it.
					httpSession.setAttribute( MobileGatewaySession.MOBILE_GATEWAY_SESSION, mobileGatewaySession );
				}
			}

			// Aliases apply only to authorized sessions; other requests pass through unchanged,
			// identifier included.
			if ( mobileGatewaySession != null && mobileGatewaySession.isAuthorized() == true )
			{
				// The user has already been authenticated and we have a mobile gateway session. We can now process
				// any URL aliases that may have been passed...
				// Check to see if the identifier is present in the request.
				String aliasKey = request.getParameter( "identifier" );

				if ( StringUtility.isEmptyString( aliasKey ) == false )
				{
					// Allow support for '?identifier=' URL aliases by fetching its query-string
					// and adding all parameters which were passed with it (if any).
					URLAlias alias = getAliasService().getURLAliasByKey( aliasKey );

					if ( alias == null )
					{
						log.error( "No URL alias found for identifier: " + aliasKey );
						// An unknown key ends the request with 400 and the chain is not called.
						httpRes.sendError( HttpServletResponse.SC_BAD_REQUEST );

						return;
					}
					else
					{
						if ( log.isDebugEnabled() == true )
							log.debug( "Processing parameters for URL alias: " + aliasKey );

						// This request has parameters embedded in the URL alias that must be passed along to the
						// handler. Wrap the original request to add these additional parameters...
						httpReq = new URLAliasHttpServletRequestWrapper( httpReq, alias );
					}
				}
			}

			// Passes the wrapper when an alias applied, but always the original response.
			filterChain.doFilter( httpReq, response );
		}
		else
		{
			throw new ServletException( "MobileGatewayAuthenticationFilter only supports HTTP requests" );
		}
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
	 * @param aliasService the aliasService to set
	 */
	public void setAliasService ( URLAliasService aliasService )
	{
		this.aliasService = aliasService;
	}

	/**
	 * 
	 * Helper class to allow a URL alias request to be handled as an ordinary http servlet request.
	 * 
	 */
	private class URLAliasHttpServletRequestWrapper extends HttpServletRequestWrapper
	{
		protected final Logger logger = Logger.getLogger( this.getClass() );

		private HashMap<String, Object> requestMap;

		private final String queryString;

		public URLAliasHttpServletRequestWrapper ( HttpServletRequest invocationRequest, URLAlias alias )
		{
			super( invocationRequest );
			// Kept raw for getQueryString, while the map holds the decoded values.
			queryString = alias.getQueryString();

			// Build a multi-map containing the url-alias' parameters,
			// so they can be used the same way as normal parameters.
			requestMap = StringUtility.getRequestMap( queryString, "&" );

			if ( logger.isDebugEnabled() )
				logger.debug( "Adding request parameters from alias query string: " + queryString );
		}

		private HashMap<String, Object> getRequestMap ()
		{
			// Never null after this, so callers can call containsKey without a check.
			if ( requestMap == null )
				requestMap = new HashMap<String, Object>();
			return requestMap;
		}

		/**
		 * Request "a=1" with alias "b=2" gives "a=1&b=2"; without a request query the alias query
		 * is returned alone.
		 */
		@Override
		public String getQueryString ()
		{
			// Aliases are equivalent to parameters, and need to be passed along with the query-string.
			if ( StringUtility.isEmptyString( super.getQueryString() ) == false )
				return super.getQueryString() + "&" + queryString;
			else
				return queryString;
		}

		/**
		 * Returns the alias value for the key if present, otherwise the original request parameter.
		 */
		public Object get ( String key )
		{
			// Alias parameters take precedence over request parameters of the same name.
			if ( getRequestMap().containsKey( key ) )
				return getRequestMap().get( key );
			else
				return this.getRequest().getParameter( key );
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see javax.servlet.ServletRequest#getParameterNames()
		 */
		@SuppressWarnings ( "unchecked" )
		public Enumeration getParameterNames ()
		{
			// If we have no additional parameters the original request's parameter names are returned as they are.
			if ( getRequestMap().keySet().isEmpty() )
				return getRequest().getParameterNames();

			// Return the parameter keys from the original request, plus any that occur in our alias map, each once...
			Iterator i;
			Vector params = new Vector();

			// Alias names are listed first, then request names not already present.
			i = getRequestMap().keySet().iterator();
			while ( i.hasNext() )
				params.add( i.next() );

			i = getRequest().getParameterMap().keySet().iterator();
			while ( i.hasNext() )
			{
				Object name = i.next();
				// Vector.contains uses equals, so a name in both maps appears once.
				if ( params.contains( name ) == false )
					params.add( name );
			}

			return params.elements();
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
		 */
		public String getParameter ( String key )
		{
			// An alias parameter wins; a repeated one yields its first value.
			if ( getRequestMap().containsKey( key ) )
				return getParameterValues( key )[0];
			else
				return getRequest().getParameter( key );
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
		 */
		public String[] getParameterValues ( String key )
		{
			// Returns the map's own array, so a caller changing it changes the alias values.
			if ( getRequestMap().containsKey( key ) )
				return (String[]) getRequestMap().get( key );
			else
				return getRequest().getParameterValues( key );
		}
	}
}
