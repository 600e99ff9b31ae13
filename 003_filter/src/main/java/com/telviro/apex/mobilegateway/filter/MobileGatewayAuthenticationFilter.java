/*
 * Filters each HTTP request to the mobile gateway. It rejects the request if gateway licensing is
 * not valid, and makes sure any existing HTTP session carries a MobileGatewaySession. When that
 * session is authorized and the request has an "identifier" parameter, it looks up that URL alias
 * and passes the request on wrapped so the alias's query-string parameters appear alongside the
 * request's own. Requests without an authorized session go down the chain unchanged. An unknown
 * identifier ends the request with 400 instead.
 */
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

public class MobileGatewayAuthenticationFilter extends GenericFilterBean {

	protected final Logger log = Logger.getLogger(getClass());
	
	/**
	 * Both services are set through the setters and must be set before the first request, because
	 * doFilter dereferences them without a null check.
	 */
	private IntegrationManagementService integrationManagmentService;
	private URLAliasService aliasService;
	
	public final void doFilter(ServletRequest request,
			ServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		
		// GenericFilterBean gives no servlet context when none came from filter config or
		// injection. This is checked first, so even non-HTTP requests fail here when it is
		// missing.
		if(getServletContext() == null) {
    		throw new ServletException("MobileGateway failed to startup properly.  Please contact your site administrator.");
    	}
		
		if(request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			
			// Check for mobile gateway licensing
			if(!getIntegrationManagmentService().hasValidMobileGatewayLicensing()) {
				// Licensing is checked on every request, before any session work, and the
				// exception propagates out of the filter.
				throw new TelviRoMobileGatewayLicenseViolatedException("Unauthorized access due to licensing restrictions.");
			}
			
			// Handle session
			MobileGatewaySession mobileGatewaySession = null;
			// Passing false means this filter never creates an HTTP session, so requests without
			// one skip alias handling entirely.
			HttpSession session = httpRequest.getSession(false);
			if(session != null) {
				// MobileGatewayURLAliasFilter stores its authenticated MobileGatewaySession under
				// the same attribute. Whether a freshly created one counts as authorized depends
				// on MobileGatewaySession.
				mobileGatewaySession = (MobileGatewaySession) session.getAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION);
				
				// If there is no MobileGatewaySession yet, create a new empty one
				if(mobileGatewaySession == null) {
					if(log.isDebugEnabled()) {	log.debug("Creating a mobile gateway session."); }
					mobileGatewaySession = new MobileGatewaySession();
					session.setAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION, mobileGatewaySession);
				}
			}
			
			// Only process parameters if they are already authorized
			if(mobileGatewaySession != null && mobileGatewaySession.isAuthorized()) {
				
				// Get the optional identifier parameter
				String identifier = request.getParameter("identifier");
				
				// If we have an identifier attempt to get alias and then add the parameters to the httpRequest wrapper
				if(!StringUtility.isEmptyString(identifier)) {
					// A lookup miss stops the request with 400 and the rest of the chain is not
					// called.
					URLAlias alias = getAliasService().getURLAliasByKey(identifier);
					if(alias == null) {
						log.error("No URL alias found for identifier: " + identifier);
						httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}		
					
					// After this, the request passed down the chain is the wrapper, not the
					// original, for this request only.
					if(log.isDebugEnabled()) { log.debug("Processing parameters for URL alias: " + identifier); }
	
					// Insert the parameters into the request
					httpRequest = new URLAliasHttpServletRequestWrapper(httpRequest, alias);
				}
			}
					
			// Go to the next filter
			filterChain.doFilter(httpRequest, response);
		} else {
			throw new ServletException("MobileGatewayAuthenticationFilter only supports HTTP requests");
		}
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
	
	/**
	 * Alias parameters shadow request parameters of the same name. Example: request "a=1", alias
	 * "a=2&b=3" gives getParameter("a") = "2" and getParameter("b") = "3".
	 */
	private class URLAliasHttpServletRequestWrapper extends HttpServletRequestWrapper {

		protected final Logger logger = Logger.getLogger(getClass());
		/**
		 * Not final because getRequestMap replaces a null map with an empty one on first use.
		 */
		private HashMap<String, Object> requestMap;
		private final String queryString;
		
		public URLAliasHttpServletRequestWrapper(HttpServletRequest request, URLAlias alias) {
			super(request);

			queryString = alias.getQueryString();
			// The alias query string is parsed once, split on "&". Values must be String[], since
			// getParameterValues casts them to that type.
			requestMap = StringUtility.getRequestMap(queryString, "&");
			
			if(logger.isDebugEnabled()) { logger.debug("Adding request parameters from alias query string: " + queryString); }
		}
		
		// Get the map that will be used....instantiate if needed
		private HashMap<String, Object> getRequestMap() {
			if(requestMap == null) {
				requestMap = new HashMap<String, Object>();
			}
			return requestMap;
		}
		
		@Override
		public String getQueryString() {
			// Example: original "x=1" and alias "a=2" give "x=1&a=2". An empty original gives the
			// alias string alone.
			if(StringUtility.isEmptyString(super.getQueryString())) return queryString;
			return super.getQueryString() + "&" + queryString; 
		}
		
		/**
		 * Returns the alias map's value when the name is present, otherwise the request's single
		 * parameter value.
		 */
		public Object get(String name) {
			if(getRequestMap().containsKey(name)) {
				return getRequestMap().get(name);
			}
			return getRequest().getParameter(name);
		}
		
		@Override
		public Enumeration getParameterNames() {
			// With no alias parameters, the wrapped request's names are returned as they are.
			if(getRequestMap().keySet().isEmpty()) {
				return getRequest().getParameterNames();
			}
			// Request names are removed and then re-added, so a name present in both appears once.
			// Example: alias {a,b} and request {a} give names b, a.
			Vector keys = new Vector();
			keys.addAll(getRequestMap().keySet());
			keys.removeAll(getRequest().getParameterMap().keySet());
			keys.addAll(getRequest().getParameterMap().keySet());
			return keys.elements();
		}
		
		@Override
		public String getParameter(String name) {
			if(getRequestMap().containsKey(name)){
				// Goes through getParameterValues, so the result is the first element of the
				// alias's array.
				return getParameterValues(name)[0];			
			} else {
				return getRequest().getParameter(name);
			}
		}
		
		@Override
		public String[] getParameterValues(String name) {
			if(getRequestMap().containsKey(name)) {
				return (String[]) getRequestMap().get(name);
			}
			return getRequest().getParameterValues(name);
		}
	}
}
