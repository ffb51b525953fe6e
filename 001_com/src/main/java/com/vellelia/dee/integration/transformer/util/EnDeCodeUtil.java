package com.vellelia.dee.integration.transformer.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL (application/x-www-form-urlencoded) encoding and decoding in a given charset.
 */
public class EnDeCodeUtil {

	public static String encode(String data, String encoding) throws UnsupportedEncodingException {
		return URLEncoder.encode(data, encoding);
	}

	public static String decode(String data, String encoding) throws UnsupportedEncodingException {
		return URLDecoder.decode(data, encoding);
	}
}
