package com.vellelia.dee.integration.transformer.util;

/**
 * String helpers of the transformers: commons-lang's plus splitAndTrim.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	/**
	 * Splits on any of the delimiter characters, trims each token and drops empty ones.
	 */
	public static String[] splitAndTrim(String string, String delim) {
		return org.springframework.util.StringUtils.tokenizeToStringArray(string, delim);
	}
}
