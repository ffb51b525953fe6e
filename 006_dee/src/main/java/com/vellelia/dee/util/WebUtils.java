/*
 * Builds form-encoded query strings and posts them with HttpURLConnection, reading the whole reply
 * as UTF-8 text. doPost uses buildQuery, which uses BokeDeeUtils.isEmpty to drop blank entries.
 */
package com.vellelia.dee.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WebUtils {

	private static final String CHARSET = "UTF-8";

	/**
	 * name=value pairs joined by '&', both URL-encoded; empty names and values are left out.
	 */
	public static String buildQuery(Map<String, String> params, String charset) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params == null) {
			return query.toString();
		}
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Whitespace-only keys or values are dropped as well.
			if (BokeDeeUtils.isEmpty(e.getKey()) || BokeDeeUtils.isEmpty(e.getValue())) {
				continue;
			}
			// Example: {a=1, b=x y} gives "a=1&b=x+y", in the map's iteration order.
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(e.getValue(), charset));
		}
		return query.toString();
	}

	/**
	 * Posts the parameters form-encoded and returns the reply as text; timeouts in milliseconds, 0
	 * waits for ever.
	 */
	public static String doPost(String url, Map<String, String> params, int connectTimeout, int readTimeout) throws IOException {
		// The body is fully encoded before any connection is opened.
		byte[] content = buildQuery(params, CHARSET).getBytes(CHARSET);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);
			// The body has to be written and its stream closed before getInputStream, which
			// completes the request and waits for the reply.
			OutputStream out = conn.getOutputStream();
			try {
				out.write(content);
			} finally {
				out.close();
			}
			// getInputStream throws an IOException for HTTP error statuses, so only successful
			// replies come back as text.
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					bytes.write(buf, 0, n);
				}
				return new String(bytes.toByteArray(), CHARSET);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
