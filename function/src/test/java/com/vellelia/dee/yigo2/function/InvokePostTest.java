/*
 * Tests InvokePost.doCmd with the six arguments a formula passes: request path, content, the
 * system property key that holds the URL prefix, encoding, and two empty values. The first test
 * runs a local HttpServer that decodes the body in the charset the request declares and replies in
 * XML in that same charset. The second points at a port nothing listens on, to check how a failed
 * call surfaces.
 */
package com.vellelia.dee.yigo2.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * The host's call of the function: doCmd with the six arguments a formula passes. The URL prefix
 * comes from a system property under a key that interfaceURL.properties does not hold.
 */
class InvokePostTest {

	private static Object call(String prefixKey, String url, String content, String encoding) throws Throwable {
		return new InvokePost().doCmd(new DefaultContext(),
				new ArrayList<Object>(Arrays.asList(url, content, prefixKey, encoding, "", "")));
	}

	@Test
	void returnsCodeAndMessageOfTheReply() throws Throwable {
		// answers in the MESSAGE/HEADER form, in the request's charset, with what it received
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/http/order", ex -> {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			// The body is decoded with the charset the request declares, so the reply echoes
			// exactly what InvokePost encoded; with GBK the Chinese content must survive the round
			// trip.
			String charset = type.substring(type.indexOf("charset=") + 8);
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			try (InputStream is = ex.getRequestBody()) {
				byte[] b = new byte[1024];
				for (int n; (n = is.read(b)) != -1;) in.write(b, 0, n);
			}
			String body = new String(in.toByteArray(), charset);
			// RETURNCODE carries the HTTP method, so the expected "POST|收到订单001" shows both that a
			// POST was sent and that the result is RETURNCODE|RETURNMSG.
			byte[] reply = ("<?xml version=\"1.0\"?><MESSAGE><HEADER><RETURNCODE>" + ex.getRequestMethod()
					+ "</RETURNCODE><RETURNMSG>收到" + body + "</RETURNMSG></HEADER></MESSAGE>").getBytes(charset);
			ex.getResponseHeaders().set("Content-Type", "text/xml;charset=" + charset);
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply);
			}
		});
		server.start();
		try {
			System.setProperty("InvokePostTest.url", "http://127.0.0.1:" + server.getAddress().getPort());
			assertEquals("POST|收到订单001", call("InvokePostTest.url", "/http/order", "订单001", "GBK"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void unreachableUrlEndsInItsThrowable() throws Exception {
		int port;
		// Binding port 0 and closing the socket right away gives a port that nothing listens on,
		// so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("InvokePostTest.down", "http://127.0.0.1:" + port);
		Throwable t = assertThrows(Throwable.class, () -> call("InvokePostTest.down", "/http/order", "x", ""));
		// The message check shows the connection failure reaches the caller wrapped in the
		// function's own error text.
		assertTrue(t.getMessage().startsWith("调用接口异常:"), t.getMessage());
	}
}
