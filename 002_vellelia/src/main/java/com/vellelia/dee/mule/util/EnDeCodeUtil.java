package com.vellelia.dee.mule.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL (form) encoding of request values in the given character set.
 */
public class EnDeCodeUtil {

	public static String encode(String value, String encoding) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, encoding);
	}

	public static String decode(String value, String encoding) throws UnsupportedEncodingException {
		return value == null ? null : URLDecoder.decode(value, encoding);
	}
}
