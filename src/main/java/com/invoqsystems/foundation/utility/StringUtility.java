package com.invoqsystems.foundation.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtility {

	private StringUtility() {
	}

	/**
	 * @param value the string to test.
	 * @return true if the string is null or empty.
	 */
	public static boolean isEmptyString(String value) {

		return value == null || value.length() == 0;
	}

	/**
	 * Parses a query string into a map of each parameter name to a String[] of its URL-decoded values,
	 * in the order they appear; a name that is repeated gets several values.
	 * @param queryString the query string, without the leading '?' (may be null).
	 * @param separator the separator between the name=value pairs, usually "&amp;".
	 * @return the parameter map (empty for an empty query string).
	 */
	public static HashMap<String, Object> getRequestMap(String queryString, String separator) {

		HashMap<String, Object> requestMap = new HashMap<String, Object>();

		if (isEmptyString(queryString))
			return requestMap;

		// Pattern.quote makes the separator literal, so "|" or "." is not read as a regex.
		for (String pair : queryString.split(Pattern.quote(separator))) {

			// Empty pairs, as in "a=1&&b=2", are skipped.
			if (isEmptyString(pair))
				continue;

			int equals = pair.indexOf('=');
			// Splits at the first '=' only: "a=b=c" gives name "a" and value "b=c"; a pair without
			// '=' gets value "".
			String name = decode(equals > -1 ? pair.substring(0, equals) : pair);
			String value = equals > -1 ? decode(pair.substring(equals + 1)) : "";

			String[] values = (String[])requestMap.get(name);
			if (values == null) {
				values = new String[] { value };
			}
			else {
				// Each repeat grows the array by one and keeps order: "a=1&a=2" gives {"1","2"}.
				String[] more = new String[values.length + 1];
				System.arraycopy(values, 0, more, 0, values.length);
				more[values.length] = value;
				values = more;
			}
			requestMap.put(name, values);
		}

		return requestMap;
	}

	private static String decode(String value) {

		try {
			// URLDecoder turns '+' into a space; a malformed escape such as "%zz" throws
			// IllegalArgumentException.
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
