package com.vellelia.dee.integration.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

/**
 * HTTP steps against the JDK's HttpServer on 127.0.0.1, which answers from what it receives:
 * /echo gives back the method, query, headers and body; /servlet is an ERP or Yigo servlet that
 * returns the data it was sent (or an error for form key "Bad"); /status/500 fails.
 */
class HttpStepsTest {

	static HttpServer server;

	static String base;

	static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " App_Key="
				+ ex.getRequestHeaders().getFirst("App_Key") + " Authorization=" + ex.getRequestHeaders().getFirst("Authorization") + " "
				+ ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body(ex)));
		server.createContext("/collect", ex -> {
			posted.add(body(ex));
			reply(ex, 200, "ok");
		});
		server.createContext("/status/500", ex -> reply(ex, 500, "boom"));
		server.createContext("/servlet", HttpStepsTest::servlet);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static String body(HttpExchange ex) throws java.io.IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange ex, int status, String text) throws java.io.IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/** The ERP (paras) or Yigo (JsonString: gzip, Base64) servlet: returns the JSON it was sent as data. */
	@SuppressWarnings("rawtypes")
	static void servlet(HttpExchange ex) throws java.io.IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body(ex).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		String json;
		String formKey = null;
		if (form.containsKey("paras")) {
			Map paras = JSONUtil.fromJsonToMap(form.get("paras"));
			json = (String) paras.get("Service_JSONObject");
			formKey = (String) paras.get("Service_FormKey");
		} else {
			json = new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(form.get("JsonString")))).readAllBytes(),
					StandardCharsets.UTF_8);
		}
		if ("Bad".equals(formKey)) {
			reply(ex, 500, "{\"success\":false,\"error\":{\"error_code\":\"E1\",\"error_info\":\"bad form\"}}");
		} else {
			reply(ex, 200, "{\"success\":true,\"data\":" + json + "}");
		}
	}

	@Test
	void dispatchHttpPostsEachElementAsXStreamAndCollectsTheAnswers() throws Throwable {
		List<?> answers = (List<?>) Steps.message("DispatchHttpTransformer", Arrays.asList("a", "b"), "httpUrl", base + "/echo", "useList", false)
				.getPayload();
		assertEquals(2, answers.size());
		assertTrue(((String) answers.get(1)).startsWith("POST null"));
		assertTrue(((String) answers.get(1)).endsWith("\n<string>b</string>"), (String) answers.get(1));
	}

	@Test
	void dispatchHttpMutiThreadPostsListElementsInTheBackground() throws Throwable {
		List<String> payload = Arrays.asList("a", "b");
		Object out = Steps.message("DispatchHttpMutiThreadTransformer", payload, "dispatchService", base + "/collect", "useList", true, "taskExecutor",
				new SimpleAsyncTaskExecutor()).getPayload();
		assertEquals(payload, out);
		String first = posted.poll(10, TimeUnit.SECONDS), second = posted.poll(10, TimeUnit.SECONDS);
		assertTrue((first + second).contains("<string>a</string>") && (first + second).contains("<string>b</string>"), first + second);
		assertTrue(first.startsWith("<list>"), first);
	}

	@Test
	void dispatchHttpFailsOnAnErrorStatus() {
		Throwable e = assertThrows(RuntimeException.class,
				() -> Steps.message("DispatchHttpTransformer", "a", "httpUrl", base + "/status/500", "useList", false));
		assertTrue(e.getMessage().contains("HTTP 500") && e.getMessage().contains("boom"), e.getMessage());
	}

	static Object[] erp(String formKey) {
		return new Object[] {"erpUrl", base, "connectTimeout", 3000, "readTimeout", 3000, "operation", "save", "formKey", formKey, "encoding", "UTF-8",
				"isThrowException", true};
	}

	@Test
	void httpSendRequestToErpReturnsTheDataOfTheReply() throws Throwable {
		Map<String, Object> row = Collections.singletonMap("code", "A1");
		assertEquals(Collections.singletonList(row), Steps.message("HttpSendRequestToERPTransformer", row, erp("Order")).getPayload());
	}

	@Test
	void httpSendRequestToErpThrowsOnAFailedReply() {
		Throwable e = assertThrows(RuntimeException.class, () -> Steps.message("HttpSendRequestToERPTransformer", "[]", erp("Bad")));
		assertTrue(e.getMessage().contains("error_code:E1;error_info:bad form"), e.getMessage());
	}

	@Test
	void httpSendRequestToYigoSendsTheJsonZippedAndReturnsTheData() throws Throwable {
		List<Map<String, Object>> rows = Arrays.asList(Collections.singletonMap("code", "A1"), Collections.singletonMap("code", "中文"));
		assertEquals(rows, Steps.message("HttpSendRequestToYigoTransformer", rows, "yigoUrl", base, "connectTimeout", 3000, "readTimeout", 3000,
				"isThrowException", true, "isInTransaction", true, "encoding", "UTF-8").getPayload());
	}

	@Test
	void httpSendRequestSendsQueriesFormsAndBodies() throws Throwable {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("a", "1");
		params.put("b", "x y");
		String get = (String) Steps.message("HttpSendRequestTransformer", params, "URL", base + "/echo", "HTTP_METHOD", "GET", "App_key", "k1").getPayload();
		assertTrue(get.startsWith("GET a=1&b=x+y App_Key=k1 Authorization=null"), get);
		String form = (String) Steps.message("HttpSendRequestTransformer", params, "URL", base + "/echo", "HTTP_METHOD", "POST", "CONTENT_TYPE",
				"application/x-www-form-urlencoded", "CHARSET", "UTF-8", "USERNAME", "dee", "PASSWORD", "secret").getPayload();
		assertEquals("POST null App_Key=null Authorization=Basic ZGVlOnNlY3JldA== application/x-www-form-urlencoded; charset=UTF-8\na=1&b=x+y", form);
		String body = (String) Steps.message("HttpSendRequestTransformer", "{\"a\":1}", "URL", base + "/echo", "HTTP_METHOD", "POST", "CONTENT_TYPE",
				"application/json").getPayload();
		assertTrue(body.endsWith("application/json; charset=UTF-8\n{\"a\":1}"), body);
	}

	@Test
	void httpSendRequestFailsOnAnErrorStatus() {
		Throwable e = assertThrows(RuntimeException.class,
				() -> Steps.message("HttpSendRequestTransformer", "x", "URL", base + "/status/500", "HTTP_METHOD", "POST"));
		assertTrue(e.getMessage().contains("HTTP 500") && e.getMessage().contains("boom"), e.getMessage());
	}
}
