/*
 * Checks, against the sample aliases loaded by the shared Spring context, that URLAliasService
 * turns an alias key into target URLs and parameters. It also checks that
 * StringUtility.getRequestMap splits, decodes and groups a query string.
 */
package com.invoqsystems.apex.model.alias;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.invoqsystems.apex.services.alias.URLAliasService;
import com.invoqsystems.foundation.utility.StringUtility;
import com.telviro.apex.mobilegateway.GatewayTestSupport;

import java.util.Map;

import org.junit.Test;

public class URLAliasTest {

	/**
	 * The service comes from the one context that GatewayTestSupport builds lazily and keeps for
	 * every test class, so each test resolves aliases against the same sample records.
	 */
	private final URLAliasService aliases = GatewayTestSupport.context().getBean(URLAliasService.class);

	@Test
	public void aliasIntoTheGatewayCarriesItsIdentifierAndParameters() {

		URLAlias alias = this.aliases.getURLAliasByKey("jsmith-echo");

		assertEquals("/mg/index.jsp", alias.getTargetUrl());
		// The boolean form is expected to add the alias key as the identifier parameter to the
		// bare target URL checked above.
		assertEquals("/mg/index.jsp?identifier=jsmith-echo", alias.getTargetUrl(true));
		assertEquals("jsmith", alias.getParameter("username"));
		assertEquals("Telviro", alias.getParameter("company"));
		assertEquals("echo", alias.getParameter("service"));
		assertNull(alias.getParameter("missing"));
	}

	@Test
	public void aliasOutsideTheGatewayRedirectsWithItsQueryString() {

		assertEquals("http://www.example.com/help?topic=mobile", this.aliases.getURLAliasByKey("help").getAliasUrl());
		// An unknown key gives null, not an exception.
		assertNull(this.aliases.getURLAliasByKey("unknown"));
	}

	@Test
	public void requestMapDecodesAndKeepsRepeatedNames() {

		// Example: "tag" appears twice, so its array holds both values in order. "%26" decodes to
		// "&" only after the split on "&", and "+" becomes a space. "flag" has no "=" and maps to
		// a one-element array holding the empty string.
		Map<String, Object> map = StringUtility.getRequestMap("city=New+York&tag=a&tag=b%26c&flag", "&");

		assertArrayEquals(new String[] { "New York" }, (String[])map.get("city"));
		assertArrayEquals(new String[] { "a", "b&c" }, (String[])map.get("tag"));
		assertArrayEquals(new String[] { "" }, (String[])map.get("flag"));
		assertTrue(StringUtility.getRequestMap(null, "&").isEmpty());
		assertTrue(StringUtility.isEmptyString("") && StringUtility.isEmptyString(null));
		assertFalse(StringUtility.isEmptyString(" "));
	}
}
