package com.invoqsystems.apex.model.alias;

import com.invoqsystems.foundation.utility.StringUtility;

/**
 * A URL alias: a short key that stands for a target URL and the query string passed to it.
 */
public class URLAlias {

	private static final String IDENTIFIER_PARAMETER = "identifier";

	private String key;
	private String targetUrl;
	private String queryString;

	/********************************** Public Methods **************************************/

	/**
	 * Returns the first value of a parameter of the alias' query string.
	 * @param name the name of the parameter.
	 * @return the decoded value, or null if the query string does not hold the parameter.
	 */
	public String getParameter(String name) {

		// Values are decoded String[]; only the first of a repeated parameter is returned, and an
		// empty query string gives null.
		String[] values = (String[])StringUtility.getRequestMap(this.queryString, "&").get(name);

		return values == null ? null : values[0];
	}

	/**
	 * @return the target URL with the alias' query string.
	 */
	public String getAliasUrl() {

		return appendQuery(this.targetUrl, this.queryString);
	}

	/**
	 * @param withIdentifier true to add the alias key as the identifier parameter.
	 * @return the target URL, with identifier=key added if asked for.
	 */
	public String getTargetUrl(boolean withIdentifier) {

		// Target "/m/home" with key "abc" gives "/m/home?identifier=abc"; the key is appended as
		// it is, not URL-encoded.
		if (withIdentifier)
			return appendQuery(this.targetUrl, IDENTIFIER_PARAMETER + "=" + this.key);
		else
			return this.targetUrl;
	}

	/********************************** Private Methods *************************************/

	private static String appendQuery(String url, String query) {

		// A null or empty query leaves the URL unchanged, with no trailing '?'.
		if (StringUtility.isEmptyString(query))
			return url;

		// Uses '&' when the URL already has a query: "/m?x=1" plus "y=2" gives "/m?x=1&y=2".
		return url + (url.indexOf('?') > -1 ? "&" : "?") + query;
	}

	/********************************** Instance Accessor Methods ***************************/

	public String getKey() {

		return this.key;
	}

	public void setKey(String key) {

		this.key = key;
	}

	public String getTargetUrl() {

		return this.targetUrl;
	}

	public void setTargetUrl(String targetUrl) {

		this.targetUrl = targetUrl;
	}

	public String getQueryString() {

		return this.queryString;
	}

	public void setQueryString(String queryString) {

		this.queryString = queryString;
	}
}
