// Stand-in for the ERP server's /servlet entry that DEE calls (form metadata and bill posts); the ERP server itself is not rebuilt.
package com.vellelia.yigo.mid.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.json.JsonParser;

/**
 * POST /servlet (form-encoded), answering {"success":..,"data":..,"error":{"error_code","error_info"}}:
 * <ul>
 * <li>service=DEEFormInfo, formKey: the form's metadata, the file &lt;folder&gt;/forms/&lt;formKey&gt;.json;</li>
 * <li>service=DEE, JsonString (URL-encoded Base64 of gzipped JSON, as DEE sends bills): the bills are
 * kept as &lt;folder&gt;/bills/&lt;n&gt;.json and data is their number;</li>
 * <li>service=InvokeUnsafeService, extSvrName=ERPWebService, paras (JSON: Service_FormKey, Service_Operation,
 * Service_JSONObject, Service_Test), as DEE's ERP step and test tool send bills: the form must exist; the bills
 * (a JSON array, or one bill as an object) are kept as one file &lt;folder&gt;/bills/&lt;n&gt;.json, except in a test (Service_Test "true"),
 * and data is {IsSuccess, SOID: their number (0 in a test), ErrorInfo, SuccessInfo, formKey, operation, count, kept}.</li>
 * </ul>
 * Run (Rhino parses the bills): java -cp dee-stubs.jar:rhino-1.7.14.jar com.vellelia.yigo.mid.host.ErpHostStandIn &lt;port&gt; &lt;folder&gt;
 */
public class ErpHostStandIn {

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servlet", exchange -> {
			try {
				answer(exchange, 200, handle(params(read(exchange.getRequestBody())), folder));
			} catch (Exception e) {
				answer(exchange, 200, error("500", e.toString()));
			}
		});
		server.start();
		return server;
	}

	private static String handle(Map<String, String> params, File folder) throws IOException {
		String service = params.get("service");
		if ("DEEFormInfo".equals(service)) {
			File form = new File(new File(folder, "forms"), params.get("formKey") + ".json");
			if (!form.isFile()) {
				return error("404", "form " + params.get("formKey") + " not found");
			}
			return "{\"success\":true,\"data\":" + new String(Files.readAllBytes(form.toPath()), StandardCharsets.UTF_8) + "}";
		}
		if ("DEE".equals(service)) {
			byte[] zipped = Base64.getMimeDecoder().decode(params.get("JsonString"));
			return "{\"success\":true,\"data\":" + keep(folder, read(new GZIPInputStream(new ByteArrayInputStream(zipped)))) + "}";
		}
		if ("InvokeUnsafeService".equals(service) && "ERPWebService".equals(params.get("extSvrName"))) {
			Map<?, ?> paras = (Map<?, ?>) json(params.get("paras"));
			Object formKey = paras.get("Service_FormKey"), operation = paras.get("Service_Operation");
			if (!new File(new File(folder, "forms"), formKey + ".json").isFile()) {
				return error("404", "form " + formKey + " not found");
			}
			String bills = String.valueOf(paras.get("Service_JSONObject"));
			Object list = json(bills);
			if (list instanceof Map) { // one bill, as the JSON → ERP interface posts each it received
				list = Collections.singletonList(list);
			}
			if (!(list instanceof List)) {
				return error("400", "Service_JSONObject is no JSON array");
			}
			boolean kept = !"true".equals(paras.get("Service_Test"));
			int soid = kept ? keep(folder, bills.getBytes(StandardCharsets.UTF_8)) : 0;
			return "{\"success\":true,\"data\":{\"IsSuccess\":\"true\",\"SOID\":" + soid
					+ ",\"ErrorInfo\":\"\",\"SuccessInfo\":\"saved\",\"formKey\":\"" + formKey + "\",\"operation\":\"" + operation + "\",\"count\":"
					+ ((List<?>) list).size() + ",\"kept\":" + kept + "}}";
		}
		return error("400", "unknown service " + service);
	}

	/** JSON text as Rhino reads it: an object is a Map, an array a List. */
	private static Object json(String text) throws IOException {
		Context cx = Context.enter();
		try {
			return new JsonParser(cx, cx.initStandardObjects()).parseValue(text);
		} catch (JsonParser.ParseException e) {
			throw new IOException("not JSON: " + e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	/** Keeps a posted bill as the next &lt;folder&gt;/bills/&lt;n&gt;.json; its number. */
	private static synchronized int keep(File folder, byte[] bill) throws IOException {
		File bills = new File(folder, "bills");
		bills.mkdirs();
		int n = bills.list().length + 1;
		Files.write(new File(bills, n + ".json").toPath(), bill);
		return n;
	}

	private static String error(String code, String info) {
		return "{\"success\":false,\"error\":{\"error_code\":\"" + code + "\",\"error_info\":\""
				+ info.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
	}

	private static Map<String, String> params(byte[] body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
