package com.vellelia.dee.integration.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import com.vellelia.dee.integration.AdminTestSupport;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.yigo.mid.host.ErpHostStandIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console's test tool (interfaceWsAndHttpTestController.do) against servers on 127.0.0.1 and
 * free ports: a CXF endpoint with the server's own SOAP contract, the JDK's HttpServer, a TCP echo
 * and the ERP host's stand-in; the calls it records in its test logs.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class WsAndHttpTestToolTest extends AdminTestSupport {
	static final String TOOL = "interfaceWsAndHttpTestController.do";

	@WebService(targetNamespace = "http://vellelia.com/dee/service/", serviceName = "DeeWSService")
	public static class DeeService {
		public String deeService(@WebParam(name = "action") String action, @WebParam(name = "data") String data) {
			return action + " got " + data;
		}
	}

	public enum Kind { PLAIN, URGENT }

	public static class Doc {
		public String name;
		public Kind kind;
		public byte[] content;
	}

	@WebService(targetNamespace = "http://vellelia.com/dee/doc/", serviceName = "DocService")
	public static class DocService {
		public String store(@WebParam(name = "doc") Doc doc) {
			return doc.name;
		}
	}

	static Endpoint endpoint;
	static HttpServer http;
	static String ws, wsdl, httpBase;

	@BeforeAll
	static void servers() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ws = "http://127.0.0.1:" + port + "/DeeWSService";
		endpoint = Endpoint.publish(ws, new DeeService());
		wsdl = ws + "?wsdl";
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/echo", ex -> {
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/fail") ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		httpBase = "http://127.0.0.1:" + http.getAddress().getPort() + "/echo";
	}

	@AfterAll
	static void stop() {
		endpoint.stop();
		http.stop(0);
	}

	Map json(String... params) throws Exception {
		return JSONUtil.fromJsonToMap(call(TOOL, null, params));
	}

	@Test
	void webServiceCallsAndTheirTestLog() throws Exception {
		assertEquals("[{\"displayField\":\"DeeWSService\",\"value\":\"DeeWSService\"}]".replace("\"", ""),
				call(TOOL, null, "actionType", "findWsServices").replace("\"", "").replace(" ", ""));
		List<Map> methods = (List) json("actionType", "findWsMethodName", "wsService", "DeeWSService").get("root");
		assertEquals("deeService", methods.get(0).get("value"));
		assertEquals(List.of("action", "data"), methods.get(0).get("params"));

		Map ok = json("actionType", "buttonTestWs", "wsdl_url", wsdl, "wsMethodName", "deeService", "action", "Order", "xml", "<a/>",
				"ws_username", "ann", "ws_password", "s3cret");
		assertEquals(true, ok.get("result"), ok.toString());
		assertEquals(List.of("Order got <a/>"), ok.get("data"));
		Map bad = json("actionType", "buttonTestWs", "wsdl_url", wsdl, "wsMethodName", "none", "action", "Order", "xml", "<a/>");
		assertEquals(false, bad.get("result"));

		// the test log: both calls, one looked up, saved and deleted by its uuid
		List<Map> log = (List) json("actionType", "wsLogRecord").get("data");
		assertEquals(2, log.size());
		String uuid = (String) log.get(0).get("uuid");
		assertFalse(call(TOOL, null, "actionType", "wsLogRecord").contains("s3cret"));
		assertEquals(wsdl, ((Map) json("actionType", "wsLogRecordDetail", "uuid", uuid).get("data")).get("wsdlurl"));
		json("actionType", "wsLogPersistence", "uuidList", JSONUtil.toJson(List.of(uuid)));
		assertEquals(1, ((List) json("actionType", "wsLogRecord").get("data")).size());
		List<Map> saved = (List) json("actionType", "wsLogPersistenceRecord").get("data");
		assertEquals(uuid, saved.get(0).get("uuid"));
		json("actionType", "wsDelRecordLog", "uuidList", JSONUtil.toJson(List.of(uuid)));
		assertTrue(((List) json("actionType", "wsLogPersistenceRecord").get("data")).isEmpty());
	}

	@Test
	void wsdlRequestTemplateTipsAndRawSoapCall() throws Exception {
		assertEquals("[\"deeService\"]", call(TOOL, null, "actionType", "getWSMethodRequestParam", "wsdlURl", wsdl));
		String template = call(TOOL, null, "actionType", "getWSRequestParam", "wsdlURl", wsdl, "opName", "deeService");
		assertTrue(template.contains("soapenv:Envelope") && template.contains("<action>") && template.contains("<data>"), template);
		Map tips = json("actionType", "getWSRequestTips", "ws_path", wsdl, "ws_method", "deeService");
		assertEquals("s", tips.get("code"), tips.toString());
		assertEquals(List.of("java.lang.String", "java.lang.String"), JSONUtil.fromJson((String) tips.get("data"), List.class));

		String request = template.replaceFirst("<action>[^<]*</action>", "<action>Stock</action>").replaceFirst("<data>[^<]*</data>", "<data>7</data>");
		String answer = call(TOOL, null, "actionType", "WSTest", "wsdlURl", ws, "soapRequestData", request);
		assertTrue(answer.contains("Stock got 7"), answer);

		// a bean with an enum and binary content
		String docs;
		try (ServerSocket s = new ServerSocket(0)) {
			docs = "http://127.0.0.1:" + s.getLocalPort() + "/DocService";
		}
		Endpoint doc = Endpoint.publish(docs, new DocService());
		try {
			Map docTips = json("actionType", "getWSRequestTips", "ws_path", docs + "?wsdl", "ws_method", "store");
			assertEquals("s", docTips.get("code"), docTips.toString());
			assertEquals(List.of(Map.of("name", "java.lang.String", "kind", Map.of(), "content", List.of("byte"))),
					JSONUtil.fromJson((String) docTips.get("data"), List.class));
		} finally {
			doc.stop();
		}

		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals("服务未启动!", call(TOOL, null, "actionType", "getWSMethodRequestParam", "wsdlURl", "http://127.0.0.1:" + closed + "/x?wsdl"));
	}

	@Test
	void httpCallsFormQueryAndFailureAreRecorded() throws Exception {
		Map form = json("actionType", "buttonTestHttp", "center_http_ipAddress", httpBase, "http_request_method", "POST",
				"center_http_radio_post_param", "application/x-www-form-urlencoded", "center_request_encoding", "UTF-8",
				"httptest_Grid_id", "[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"\",\"value\":\"skipped\"}]", "username", "ann",
				"password", "s3cret");
		assertEquals("POST null a=1", form.get("data"));
		Map get = json("actionType", "buttonTestHttp", "center_http_ipAddress", httpBase + "?q=2", "http_request_method", "GET");
		assertEquals("GET q=2 ", get.get("data"));
		Map failed = json("actionType", "buttonTestHttp", "center_http_ipAddress", httpBase + "/fail", "http_request_method", "POST",
				"center_http_radio_post_param", "text/plain", "center_postContent", "x");
		assertEquals(false, failed.get("result"));
		assertTrue(((String) failed.get("data")).contains("HTTP 500"));
		List<Map> log = (List) json("actionType", "httpLogRecord").get("data");
		assertEquals(3, log.size());
		assertEquals(httpBase, log.get(1).get("centerHttpIpAddress"));
		assertFalse(call(TOOL, null, "actionType", "httpLogRecord").contains("s3cret"));
		assertEquals(false, json("actionType", "none").get("result"));
	}

	@Test
	void tcpEchoUpToTheDelimiter() throws Exception {
		// the tool connects to this host's own address: only where that is a loopback address
		assumeTrue(InetAddress.getLocalHost().isLoopbackAddress());
		try (ServerSocket server = new ServerSocket(0)) {
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
					for (int b; (b = in.read()) != -1 && b != '\n';) {
						out.write(Character.toUpperCase(b));
					}
					out.write('\n');
				} catch (Exception ignored) {
				}
			});
			echo.start();
			assertEquals("PING", call(TOOL, null, "actionType", "TCPTest", "port", "" + server.getLocalPort(), "delimiter", "10", "param", "ping"));
			echo.join(5000);
		}
	}

	@Test
	void erpSaveTestAgainstTheHostStandIn(@org.junit.jupiter.api.io.TempDir Path erp) throws Exception {
		Files.createDirectories(erp.resolve("forms"));
		Files.writeString(erp.resolve("forms/Order.json"), "{\"key\":\"Order\"}");
		HttpServer host = ErpHostStandIn.start(0, erp.toFile());
		try {
			String url = "http://127.0.0.1:" + host.getAddress().getPort();
			Map data = JSONUtil.fromJsonToMap(call(TOOL, null, "actionType", "ERPTest", "erpUrl", url, "formKey", "Order", "operation", "save",
					"json", "[{\"no\":\"A1\"},{\"no\":\"A2\"}]"));
			assertEquals(2, ((Number) data.get("count")).intValue());
			assertEquals(false, data.get("kept"));
			assertFalse(Files.exists(erp.resolve("bills")));
			String refused = call(TOOL, null, "actionType", "ERPTest", "erpUrl", url, "formKey", "None", "operation", "save", "json", "[]");
			assertTrue(refused.startsWith("出錯了!") && refused.contains("error_code:404"), refused);
		} finally {
			host.stop(0);
		}
	}
}
