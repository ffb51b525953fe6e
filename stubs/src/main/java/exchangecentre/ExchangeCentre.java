// Stands in for the exchange centre (servlet/Exchange*Servlet) that 006's DefaultBokeDeeClient and the Mule exchange-centre components call.
package exchangecentre;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One account (its app secret) and the companies of the centre. Requests are form posts checked by
 * their md5 sign (secret, then every non-empty parameter but sign as name and value in name order,
 * then the secret; upper-case hex). Packages sent to a target are kept until that target confirms
 * them; replies are XML under a root named after the method, a failure under error_response with a
 * msg element. Text a client URL-decodes (bizData, returnMessage, companyInfo) is sent URL-encoded.
 */
public class ExchangeCentre {

	private final HttpServer server;
	private final String appSecret;
	private final Map<String, String> companies;
	/** eventID to the package's parameters, in the order sent */
	private final Map<String, Map<String, String>> packages = new LinkedHashMap<String, Map<String, String>>();
	private boolean active;

	public ExchangeCentre(String host, int port, String appSecret, Map<String, String> companies) throws IOException {
		this.appSecret = appSecret;
		this.companies = companies;
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** args: port appSecret [code=name ...] */
	public static void main(String[] args) throws IOException {
		Map<String, String> companies = new LinkedHashMap<String, String>();
		for (String c : Arrays.asList(args).subList(2, args.length)) {
			companies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
		}
		new ExchangeCentre("127.0.0.1", Integer.parseInt(args[0]), args[1], companies);
	}

	private void handle(HttpExchange ex) throws IOException {
		String xml;
		try {
			Map<String, String> p = parseForm(readAll(ex.getRequestBody()));
			xml = answer(p);
		} catch (IllegalArgumentException e) {
			xml = "<error_response><msg>" + escape(e.getMessage()) + "</msg></error_response>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private synchronized String answer(Map<String, String> p) throws IOException {
		String method = p.get("method");
		if (method == null) {
			throw new IllegalArgumentException("missing method");
		}
		if (!sign(p).equals(p.get("sign"))) {
			throw new IllegalArgumentException("invalid sign");
		}
		StringBuilder body = new StringBuilder();
		if ("bokedee.send.data".equals(method)) {
			body.append(store(p, required(p, "eventID"), "bizData", "source", "target", "actionType"));
		} else if ("bokedee.material.send".equals(method) || "bokedee.logistic.order.send".equals(method)) {
			required(p, "bizData");
			body.append(store(p, required(p, "eventID"), "bizData"));
		} else if ("bokedee.reveive.data".equals(method)) {
			int max = Integer.parseInt(required(p, "maxReceive"));
			String target = required(p, "source");
			body.append("<receivePackages>");
			for (Map<String, String> pk : packages.values()) {
				if (max > 0 && target.equals(pk.get("target"))
						&& (p.get("actionType") == null || p.get("actionType").equals(pk.get("actionType")))) {
					max--;
					body.append("<receivePackage>");
					for (String f : new String[] { "eventID", "source", "actionType", "bizData" }) {
						body.append(element(f, pk.get(f)));
					}
					body.append("</receivePackage>");
				}
			}
			body.append("</receivePackages>");
		} else if ("bokedee.comfirm.data".equals(method)) {
			String target = required(p, "source");
			List<String> ids = Arrays.asList(required(p, "eventIDs").split(","));
			boolean all = true;
			for (String id : ids) {
				Map<String, String> pk = packages.get(id);
				all &= pk != null && target.equals(pk.get("target"));
			}
			if (all) {
				packages.keySet().removeAll(ids);
			}
			body.append(element("isSucess", String.valueOf(all)));
		} else if ("bokedee.active.account".equals(method)) {
			body.append(element("isSucess", String.valueOf(!active)));
			body.append(element("returnMessage", URLEncoder.encode(active ? "account already active" : "account activated", "UTF-8")));
			active = true;
		} else if ("bokedee.search.company".equals(method)) {
			String word = required(p, "bizData");
			StringBuilder found = new StringBuilder();
			for (Map.Entry<String, String> c : companies.entrySet()) {
				if (c.getKey().contains(word) || c.getValue().contains(word)) {
					found.append(found.length() > 0 ? "," : "").append(c.getKey()).append('=').append(c.getValue());
				}
			}
			body.append(element("isSucess", String.valueOf(found.length() > 0)));
			body.append(element("companyInfo", URLEncoder.encode(found.toString(), "UTF-8")));
		} else {
			throw new IllegalArgumentException("unknown method " + method);
		}
		String root = method.replace('.', '_');
		return "<" + root + ">" + body + "</" + root + ">";
	}

	/** keeps the package under its eventID; an eventID already kept is refused */
	private String store(Map<String, String> p, String eventID, String... fields) {
		if (packages.containsKey(eventID)) {
			return element("isSucess", "false") + element("msg", "duplicate eventID " + eventID);
		}
		Map<String, String> pk = new LinkedHashMap<String, String>();
		pk.put("eventID", eventID);
		for (String f : fields) {
			pk.put(f, p.get(f));
		}
		packages.put(eventID, pk);
		return element("isSucess", "true");
	}

	private String sign(Map<String, String> p) throws IOException {
		StringBuilder sb = new StringBuilder(appSecret);
		for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
			if (!"sign".equals(e.getKey()) && e.getValue().trim().length() > 0) {
				sb.append(e.getKey()).append(e.getValue());
			}
		}
		sb.append(appSecret);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String required(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null) {
			throw new IllegalArgumentException("missing " + name);
		}
		return v;
	}

	private static String element(String name, String text) {
		return text == null ? "" : "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			b.write(buf, 0, n);
		}
		return new String(b.toByteArray(), "UTF-8");
	}
}
