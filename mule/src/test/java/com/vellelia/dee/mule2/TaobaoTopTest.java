package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

/**
 * TaobaoTopTransformer through the TOP SDK stand-in, against a stand-in of the Taobao API
 * that checks the signature and answers from the request.
 */
class TaobaoTopTest {

	static HttpServer api;

	static volatile String secret = "secret";

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.createContext("/router/rest", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				buf.write(b);
			}
			Map<String, String> p = new TreeMap<String, String>();
			for (String pair : buf.toString("UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			String sign = p.remove("sign");
			String xml;
			if (!sign.equals(md5(p))) {
				xml = "<error_response><code>25</code><msg>Invalid signature</msg><sub_code>isv.invalid-signature</sub_code><sub_msg>bad sign</sub_msg></error_response>";
			} else {
				xml = "<trades_sold_get_response><trades list=\"true\"><trade><tid>" + (1000 + Long.parseLong(p.get("page_no")))
						+ "</tid><status>WAIT_SELLER_SEND_GOODS</status><buyer_nick>" + p.get("app_key") + "</buyer_nick></trade></trades>"
						+ "<total_results>1</total_results></trades_sold_get_response>";
			}
			byte[] answer = xml.getBytes("UTF-8");
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		api.start();
		System.setProperty("dee.taobao.url", "http://127.0.0.1:" + api.getAddress().getPort() + "/router/rest");
		ctx = TransportsHost.start();
	}

	static String md5(Map<String, String> sorted) {
		try {
			StringBuilder s = new StringBuilder(secret);
			for (Map.Entry<String, String> e : sorted.entrySet()) {
				s.append(e.getKey()).append(e.getValue());
			}
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.append(secret).toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02X", x & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
		api.stop(0);
	}

	static MuleMessage call(String api, int page) throws Exception {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("api", api);
		m.put("page", page);
		return ctx.getClient().send("vm://taobao", m, null);
	}

	@Test
	void tradesComeBackAsMapsWithTheWrittenBackPage() throws Exception {
		MuleMessage m = call("taobao.trades.sold.get", 7);
		assertEquals(null, m.getExceptionPayload());
		Map trade = (Map) ((List) m.getPayload()).get(0);
		assertEquals(1007L, trade.get("tid"));
		assertEquals("12345", trade.get("buyerNick"));
		assertEquals(7, trade.get("page"));
	}

	@Test
	void anApiWithoutMappingIsRefused() throws Exception {
		assertNotNull(call("taobao.items.get", 1).getExceptionPayload());
	}

	@Test
	void anErrorAnswerFailsTheFlowWithItsCodes() throws Exception {
		secret = "other";
		try {
			MuleMessage m = call("taobao.trades.sold.get", 1);
			assertTrue(m.getExceptionPayload().getRootException().getMessage().contains("isv.invalid-signature"));
		} finally {
			secret = "secret";
		}
	}
}
