/*
 * Tests MobileGatewaySession login, logout and the user view against the sample people, groups and
 * services in the shared context. Sessions built with new are created only after context() has
 * loaded the context, because the session is configured from it. loggedInSession gives a session
 * already authenticated as the sample user. The alias-login test skips the password by passing the
 * AuthenticationService result straight to setAuthentication.
 */
package com.telviro.apex.mobilegateway.util;

import static com.telviro.apex.mobilegateway.GatewayTestSupport.context;
import static com.telviro.apex.mobilegateway.GatewayTestSupport.loggedInSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.invoqsystems.apex.access.AdministrativeGroup;
import com.invoqsystems.apex.exceptions.TelviRoNonMobileUserException;
import com.invoqsystems.apex.services.view.AuthenticationService;
import com.telviro.apex.mobilegateway.view.MobileGatewayUser;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class MobileGatewaySessionTest {

	@Test
	public void loginAuthorizesTheSessionAsThePerson() {

		MobileGatewaySession session = loggedInSession();

		assertTrue(session.isAuthorized());
		assertEquals("jsmith", session.getUser().getTargetName());
	}

	@Test
	public void loginFailures() {

		context();
		// Each row changes one input of the valid login: wrong password, unknown user, wrong
		// company, empty user name, null password. Every row must return false, not throw, and
		// must leave the session unauthorised with no user.
		String[][] failures = { { "jsmith", "wrong", "Telviro" }, { "nobody", "secret", "Telviro" },
				{ "jsmith", "secret", "Other" }, { "", "secret", "Telviro" }, { "jsmith", null, "Telviro" } };
		for (String[] failure : failures) {
			MobileGatewaySession session = new MobileGatewaySession();
			assertFalse(Arrays.toString(failure), session.authenticateUser(failure[0], failure[1], failure[2]));
			assertFalse(session.isAuthorized());
			assertNull(session.getUser());
		}
	}

	@Test(expected = TelviRoNonMobileUserException.class)
	public void loginWithoutMobileAccessIsRefused() {

		context();
		// The second sample user is refused with an exception rather than a false return, unlike
		// the failures above.
		new MobileGatewaySession().authenticateUser("mjones", "secret", "Telviro");
	}

	@Test
	public void logoutDropsAndInvalidatesTheHttpSession() {

		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession httpSession = mock(HttpSession.class);
		// Only getSession(false) is stubbed, so logout must act on the existing session. A
		// getSession(true) call would get null from the mock.
		when(request.getSession(false)).thenReturn(httpSession);

		loggedInSession().logoutUser(request);

		verify(httpSession).removeAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION);
		verify(httpSession).invalidate();
	}

	@Test
	public void userViewShowsThePersonsRecord() {

		MobileGatewayUser user = loggedInSession().getUser();

		assertEquals("John Smith", user.getFirstName() + " " + user.getLastName());
		// The role can be checked by the group bean itself or by its name. The user holds exactly
		// one role.
		assertTrue(user.hasRole(context().getBean("fieldEngineers", AdministrativeGroup.class)));
		assertTrue(user.hasRole("Field Engineers"));
		assertFalse(user.hasRole("Dispatchers"));
		assertEquals(1, user.getRoles().size());
		assertTrue(user.isUser());
		assertFalse(user.isMergedAccount() || user.isCompanyAdmin() || user.isSuperAdmin() || user.isNoAccessUser());
		// These names use different letter case, and each is expected to match the same record. An
		// unknown name gives null.
		assertEquals("Field Operations", user.getCustomField("DEPARTMENT"));
		assertEquals("B-2047", user.getCustomField("badge"));
		assertTrue(user.hasCustomField("Badge"));
		assertNull(user.getCustomField("missing"));
		// The organisation offers two services, but the role-based list and the accessible
		// services narrow them to the one named "echo".
		assertEquals(Arrays.asList("echo", "billing"), user.getServiceNames());
		assertEquals(Arrays.asList("echo"), user.getServiceNamesByRoles());
		assertEquals("echo", user.getAccessibleServices().get(0).getName());
		assertEquals(1, user.getAccessibleServices().size());
	}

	@Test
	public void aliasLoginAuthorizesTheAliasUser() {

		AuthenticationService authentication = context().getBean(AuthenticationService.class);
		MobileGatewaySession byName = new MobileGatewaySession();
		byName.setAuthentication(authentication.authenticateMobileGatewayURLAliasLogin("jsmith", "Telviro"));
		MobileGatewaySession byDefaultCompany = new MobileGatewaySession();
		// This overload takes a company id instead of a name. Id 1 finds the sample user, while id
		// 2 gives an authentication whose person is null.
		byDefaultCompany.setAuthentication(authentication.authenticateMobileGatewayURLAliasLogin("jsmith", 1L));

		assertTrue(byName.isAuthorized() && byDefaultCompany.isAuthorized());
		assertEquals("jsmith", byName.getUser().getTargetName());
		assertEquals("jsmith", byDefaultCompany.getUser().getTargetName());
		assertNull(authentication.authenticateMobileGatewayURLAliasLogin("jsmith", 2L).getAuthenticatedPerson());
		// Alias login returns the second sample user, although password login above throws for
		// that user.
		assertEquals("mjones", authentication.authenticateMobileGatewayURLAliasLogin("mjones", "Telviro").getAuthenticatedPerson().getTargetName());
	}
}
