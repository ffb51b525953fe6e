/*
 * Computes the request signature: two parameter maps are merged in name order and hashed between
 * two copies of the secret. isEmpty is shared with WebUtils to skip blank entries.
 */
package com.vellelia.dee.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class BokeDeeUtils {

	/**
	 * md5 sign: the upper-case hex MD5 of the secret, then every non-empty parameter as name and
	 * value in name order, then the secret again (UTF-8).
	 */
	public static String signTopRequestNew(RequestParametersHolder holder, String secret) throws IOException {
		Map<String, String> sorted = new TreeMap<String, String>();
		if (holder.getApplicationParams() != null) {
			sorted.putAll(holder.getApplicationParams());
		}
		if (holder.getProtocalMustParams() != null) {
			// Protocol parameters are added after the application ones, so when a name is in both,
			// the protocol value is the one signed.
			sorted.putAll(holder.getProtocalMustParams());
		}
		StringBuilder sb = new StringBuilder(secret);
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			// Example: secret s with parameters b=2 and a=1 hashes the text "sa1b2s"; blank names
			// or values are skipped.
			if (!isEmpty(e.getKey()) && !isEmpty(e.getValue())) {
				sb.append(e.getKey()).append(e.getValue());
			}
		}
		sb.append(secret);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : md5) {
				// The mask stops negative bytes from sign-extending. Each of the 16 bytes becomes
				// two upper-case hex digits, 32 characters in all.
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
