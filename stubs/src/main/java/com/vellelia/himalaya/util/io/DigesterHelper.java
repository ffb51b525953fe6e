// Stand-in for the maker's helper library: com.vellelia.himalaya.util.io.DigesterHelper (a message digest as lower-case hex).
package com.vellelia.himalaya.util.io;

import java.security.MessageDigest;

public class DigesterHelper {

	public static String getDigester(String algorithm, String text, String charset) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm.toUpperCase()).digest(text.getBytes(charset));
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (byte b : d) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
