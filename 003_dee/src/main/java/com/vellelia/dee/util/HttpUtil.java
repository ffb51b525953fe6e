/*
 * Turns strings into ASCII bytes and makes random multipart boundaries. Each boundary character is
 * drawn from a fixed 64-symbol alphabet using one shared SecureRandom.
 */
package com.vellelia.dee.util;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class HttpUtil {

	private static final byte[] BOUNDARY_CHARS = getAsciiBytes("-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] getAsciiBytes(String s) {
		try {
			return s.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A random boundary of 30 to 40 characters that may stand in a multipart body.
	 */
	public static byte[] generateMultipartBoundary() {
		// nextInt(11) returns 0 to 10, so the boundary is 30 to 40 bytes long, both ends included.
		byte[] b = new byte[30 + RANDOM.nextInt(11)];
		for (int i = 0; i < b.length; i++) {
			b[i] = BOUNDARY_CHARS[RANDOM.nextInt(BOUNDARY_CHARS.length)];
		}
		return b;
	}
}
