/*
 * Drives the gateway's servlet filters with Mockito mocks of the request, response, session and
 * chain. The two licence-checking filters, taken from the shared context, must throw before the
 * chain is called. The alias filter's private login step is called through reflection.
 * MobileGatewaySessionFilter is run through guard, which stubs the servlet path, the context path
 * and the stored gateway session before filtering. JUnit makes a new instance for each test, so
 * every test starts with fresh mocks.
 */
package com.telviro.apex.mobilegateway.filter;

import static com.telviro.apex.mobilegateway.GatewayTestSupport.context;
import static com.telviro.apex.mobilegateway.GatewayTestSupport.loggedInSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.invoqsystems.apex.exceptions.TelviRoMobileGatewayLicenseViolatedException;
import com.telviro.apex.mobilegateway.util.MobileGatewaySession;

import java.lang.reflect.Method;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.web.filter.GenericFilterBean;

public class MobileGatewayFilterTest {

	private final HttpServletRequest request = mock(HttpServletRequest.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final HttpSession session = mock(HttpSession.class);
	/**
	 * Every pass-through is counted on this one chain mock, so verifications cover all doFilter
	 * calls a test makes.
	 */
	private final FilterChain chain = mock(FilterChain.class);

	@Test
	public void licenceCheckingFiltersRefuseEveryRequest() throws Exception {

		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/mg/alias/jsmith-echo"));
		for (Class<? extends GenericFilterBean> type : new Class[] { MobileGatewayAuthenticationFilter.class, MobileGatewayURLAliasFilter.class }) {
			GenericFilterBean filter = context().getBean(type);
			// The beans run outside a servlet container, so a mock servlet context is set before
			// filtering.
			filter.setServletContext(mock(ServletContext.class));
			try {
				filter.doFilter(request, response, chain);
				// Reaching fail means doFilter returned normally. Any exception other than the
				// licence one also fails the test, because only that type is caught.
				fail(type.getSimpleName() + " let the request through");
			}
			catch (TelviRoMobileGatewayLicenseViolatedException e) {
				assertEquals("Unauthorized access due to licensing restrictions.", e.getMessage());
			}
		}
		// This runs once after the loop and covers both filters, because they share the same chain
		// mock.
		verify(chain, never()).doFilter(request, response);
	}

	@Test
	public void aliasLoginReplacesTheSessionTheRequestCameWith() throws Exception {

		HttpSession newSession = mock(HttpSession.class);
		when(request.getSession(false)).thenReturn(session);
		// getSession(false) gives the session the request came with and getSession(true) gives a
		// different mock, so the test can tell which one receives the gateway session.
		when(request.getSession(true)).thenReturn(newSession);
		// the alias filter's login step, which its doFilter takes after the licence check
		Method login = MobileGatewayURLAliasFilter.class.getDeclaredMethod("authenticateUser", String.class, String.class, HttpServletRequest.class, HttpServletResponse.class);
		// The method is private, so setAccessible is needed before invoke. Its arguments are user
		// name, company, request and response.
		login.setAccessible(true);

		assertEquals(true, login.invoke(context().getBean(MobileGatewayURLAliasFilter.class), "jsmith", "Telviro", request, response));
		// The old session must be invalidated and must never receive the gateway session. Only the
		// new one gets it.
		verify(session).invalidate();
		verify(session, never()).setAttribute(eq(MobileGatewaySession.MOBILE_GATEWAY_SESSION), any());
		verify(newSession).setAttribute(eq(MobileGatewaySession.MOBILE_GATEWAY_SESSION), any(MobileGatewaySession.class));
	}

	@Test
	public void pageWithoutALoggedInUserRedirectsToTheContextRoot() throws Exception {

		guard("/index.jsp", null);

		// With no gateway session stored, the redirect goes to the stubbed context path "/mg" and
		// the chain is not called.
		verify(response).sendRedirect("/mg");
		verify(chain, never()).doFilter(request, response);
	}

	@Test
	public void sessionWithoutAUserIsLoggedOut() throws Exception {

		context();
		// A MobileGatewaySession that was never authenticated has no user. context() runs first so
		// that the new session can be configured by the context.
		guard("/index.jsp", new MobileGatewaySession());

		verify(session).invalidate();
		verify(response).sendRedirect("/mg");
	}

	@Test
	public void loginPageAndPagesOfALoggedInUserPass() throws Exception {

		guard("/login.jsp", null);
		// The login page passes even without a gateway session, and the index page passes with a
		// logged-in one. times(2) counts both passes on the same chain mock.
		guard("/index.jsp", loggedInSession());

		verify(chain, times(2)).doFilter(request, response);
		verify(response, never()).sendRedirect("/mg");
	}

	/**
	 * Re-stubs the shared mocks on each call, so a second call overrides the page and session of
	 * the first. The filter is built with new, not taken from the context.
	 */
	private void guard(String page, MobileGatewaySession mobileGatewaySession) throws Exception {

		when(request.getSession()).thenReturn(session);
		when(request.getSession(false)).thenReturn(session);
		when(request.getServletPath()).thenReturn(page);
		when(request.getContextPath()).thenReturn("/mg");
		when(session.getAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION)).thenReturn(mobileGatewaySession);

		new MobileGatewaySessionFilter().doFilter(request, response, chain);
	}
}
