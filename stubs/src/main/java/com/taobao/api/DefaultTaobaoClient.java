// Stand-in for the Taobao TOP SDK (not served): com.taobao.api.DefaultTaobaoClient, a signed form POST to the configured server URL, its XML answer read into the response class.
package com.taobao.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultTaobaoClient implements TaobaoClient {

	private final String serverUrl;

	private final String appKey;

	private final String appSecret;

	private final String format;

	public DefaultTaobaoClient(String serverUrl, String appKey, String appSecret, String format) {
		this.serverUrl = serverUrl;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.format = format;
	}

	public TaobaoResponse execute(TaobaoRequest request) throws Exception {
		return execute(request, null);
	}

	/**
	 * Sends the system parameters and the request's own, signed with md5(secret + sorted name/value
	 * pairs + secret) in upper-case hex; an error_response root fills the error codes.
	 */
	public TaobaoResponse execute(TaobaoRequest request, String session) throws Exception {
		Map<String, String> params = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : request.getTextParams().entrySet()) {
			if (e.getValue() != null) {
				params.put(e.getKey(), e.getValue());
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		params.put("method", request.getApiMethodName());
		params.put("app_key", appKey);
		params.put("format", format);
		params.put("v", "2.0");
		params.put("sign_method", "md5");
		params.put("timestamp", sdf.format(new Date()));
		if (session != null) {
			params.put("session", session);
		}
		params.put("sign", sign(params, appSecret));

		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		// No connect or read timeout is set here, unlike the SDK's client, which sets both.
		HttpURLConnection con = (HttpURLConnection) new URL(serverUrl).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		OutputStream out = con.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			buf.write(b, 0, n);
		}
		in.close();
		String body = buf.toString("UTF-8");

		TaobaoResponse response = request.getResponseClass().newInstance();
		response.setBody(body);
		// The body is always read as XML, whatever format was given. The SDK parses a JSON answer
		// when the format is json; here a JSON body makes this parse throw.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes("UTF-8"))).getDocumentElement();
		if ("error_response".equals(root.getTagName())) {
			response.setError(text(root, "code"), text(root, "msg"), text(root, "sub_code"), text(root, "sub_msg"));
		} else {
			fill(response, root);
		}
		return response;
	}

	static String sign(Map<String, String> sorted, String secret) throws Exception {
		StringBuilder s = new StringBuilder(secret);
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			s.append(e.getKey()).append(e.getValue());
		}
		s.append(secret);
		StringBuilder hex = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.toString().getBytes("UTF-8"))) {
			hex.append(String.format("%02X", x & 0xff));
		}
		return hex.toString();
	}

	private static String text(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				return n.getTextContent();
			}
		}
		return null;
	}

	/** Each child element sets the field of the same name in camel case (total_results: totalResults). */
	private static void fill(Object bean, Element element) throws Exception {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Field field = field(bean.getClass(), camel(((Element) n).getTagName()));
			if (field != null) {
				field.setAccessible(true);
				field.set(bean, value((Element) n, field.getGenericType()));
			}
		}
	}

	/**
	 * Leaf values convert only to String, Long and Boolean. Any other field type is built with its
	 * no-argument constructor and filled from its child elements, whereas the SDK also converts
	 * dates and other number types.
	 */
	private static Object value(Element e, Type type) throws Exception {
		if (type instanceof ParameterizedType) {
			Class<?> item = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
			List<Object> list = new ArrayList<Object>();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					list.add(value((Element) n, item));
				}
			}
			return list;
		}
		Class<?> c = (Class<?>) type;
		String text = e.getTextContent().trim();
		if (c == String.class) {
			return text;
		} else if (c == Long.class) {
			return Long.valueOf(text);
		} else if (c == Boolean.class) {
			return Boolean.valueOf(text);
		}
		Object bean = c.newInstance();
		fill(bean, e);
		return bean;
	}

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static String camel(String name) {
		StringBuilder s = new StringBuilder();
		for (String part : name.split("_")) {
			s.append(s.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
		}
		return s.toString();
	}
}
