package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends one HTTP request and returns the response body as a String; a status of 400 or more
 * throws with the status and body.
 * <p>
 * URL, HTTP_METHOD (GET, POST…; default POST), CONTENT_TYPE, CHARSET (default UTF-8),
 * USERNAME/PASSWORD (basic authentication when both are set), App_key (sent as header App_Key),
 * isIgnoreSSL (https: accept any certificate and host name).
 * A Map payload is the query (GET) or the form (application/x-www-form-urlencoded or
 * multipart/form-data); any other payload is the body as text.
 * </p>
 */
public class HttpSendRequestTransformer implements DeeTransformer {

	@SuppressWarnings("rawtypes")
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		String url = (String) properties.get("URL");
		String method = properties.get("HTTP_METHOD") == null ? "POST" : ((String) properties.get("HTTP_METHOD")).toUpperCase();
		String contentType = (String) properties.get("CONTENT_TYPE");
		String charset = properties.get("CHARSET") == null || "".equals(properties.get("CHARSET")) ? "UTF-8" : (String) properties.get("CHARSET");
		String username = (String) properties.get("USERNAME");
		String password = (String) properties.get("PASSWORD");
		String appKey = (String) properties.get("App_key");
		boolean ignoreSSL = Boolean.TRUE.equals(properties.get("isIgnoreSSL"));

		Object payload = message.getPayload();
		byte[] body = null;
		String boundary = null;
		if (payload instanceof Map) {
			StringBuilder sb = new StringBuilder();
			if ("multipart/form-data".equals(contentType) && !"GET".equals(method)) {
				boundary = UUID.randomUUID().toString();
				for (Object o : ((Map) payload).entrySet()) {
					Map.Entry e = (Map.Entry) o;
					sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
							.append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
				}
				sb.append("--").append(boundary).append("--\r\n");
			} else {
				for (Object o : ((Map) payload).entrySet()) {
					Map.Entry e = (Map.Entry) o;
					sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(e.getKey()), charset)).append("=")
							.append(URLEncoder.encode(String.valueOf(e.getValue()), charset));
				}
			}
			if ("GET".equals(method)) {
				url = sb.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + sb;
			} else {
				body = sb.toString().getBytes(charset);
			}
		} else if (payload != null && !"GET".equals(method)) {
			body = payload.toString().getBytes(charset);
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (ignoreSSL && connection instanceof HttpsURLConnection) {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] {new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				}}, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
			}
			connection.setRequestMethod(method);
			if (username != null && password != null && !"".equals(username) && !"".equals(password)) {
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(charset)));
			}
			if (appKey != null && !"".equals(appKey)) {
				connection.setRequestProperty("App_Key", appKey);
			}
			if (body != null) {
				String type = contentType == null || "".equals(contentType) ? "text/plain" : contentType;
				connection.setRequestProperty("Content-Type", type + (boundary != null ? "; boundary=" + boundary : "; charset=" + charset));
				connection.setDoOutput(true);
				try (OutputStream os = connection.getOutputStream()) {
					os.write(body);
				}
			}
			int status = connection.getResponseCode();
			InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (is != null) {
				try (InputStream in = is) {
					byte[] buf = new byte[1024];
					int i;
					while ((i = in.read(buf)) != -1) {
						baos.write(buf, 0, i);
					}
				}
			}
			String response = baos.toString(charset);
			if (status >= 400) {
				throw new RuntimeException("HTTP " + status + " from " + url + ": " + response);
			}
			return response;
		} finally {
			connection.disconnect();
		}
	}
}
