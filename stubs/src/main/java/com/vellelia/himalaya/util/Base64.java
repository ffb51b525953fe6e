// Stand-in for the maker's helper library: com.vellelia.himalaya.util.Base64 (one-line Base64, via java.util.Base64).
package com.vellelia.himalaya.util;

import java.nio.charset.StandardCharsets;

public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return java.util.Base64.getMimeDecoder().decode(new String(data).getBytes(StandardCharsets.US_ASCII));
	}
}
