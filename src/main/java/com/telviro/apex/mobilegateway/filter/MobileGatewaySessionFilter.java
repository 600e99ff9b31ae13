/*
 * Guards every request except the login page. A request passes only if its HTTP session holds a
 * gateway session with a user; otherwise any stale gateway session is logged out and the client is
 * redirected to the application root.
 */
package com.telviro.apex.mobilegateway.filter;

import com.telviro.apex.mobilegateway.util.MobileGatewaySession;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.filter.GenericFilterBean;

public class MobileGatewaySessionFilter extends GenericFilterBean
{
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public final void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain)
			throws ServletException, IOException
	{
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		// getSession() creates a session when none exists, so session is never null here.
		HttpSession session = httpRequest.getSession();
		MobileGatewaySession mobileGatewaySession = (MobileGatewaySession)session.getAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION);
		// Matches by substring: "/login.jsp" and "/m/login.jsp" both pass without a logged-in
		// user.
		if (httpRequest.getServletPath().indexOf("login.jsp") == -1
			&& (mobileGatewaySession == null || mobileGatewaySession.getUser() == null))
		{
			if (mobileGatewaySession != null)
			{
				// Removes the attribute and invalidates the HTTP session, so the next request
				// starts a fresh one.
				mobileGatewaySession.logoutUser(httpRequest);
			}
			// The chain is not called, so the requested resource is never reached.
			httpResponse.sendRedirect(httpRequest.getContextPath());
		}
		else
		{
			filterChain.doFilter(request, response);
		}
	}
}
