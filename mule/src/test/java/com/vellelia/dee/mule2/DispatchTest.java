package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

/** The dispatch transformers, to a local HTTP server and to another flow. */
class DispatchTest {

	static HttpServer http;

	static final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/dispatch", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				buf.write(b);
			}
			String body = buf.toString("UTF-8");
			posted.add(body);
			boolean refuse = body.contains("refuse");
			byte[] answer = ((refuse ? "refused " : "received ") + body.length()).getBytes("UTF-8");
			ex.sendResponseHeaders(refuse ? 500 : 200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		http.start();
		System.setProperty("dee.http.url", url());
		ctx = TransportsHost.start();
	}

	static String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/dispatch";
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
		http.stop(0);
	}

	static Map<String, Object> order(String type, String no) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("orderType", type);
		m.put("no", no);
		return m;
	}

	@Test
	void httpPostsEachElementAsXStreamAndCollectsTheAnswers() throws Exception {
		posted.clear();
		List answers = (List) TransportsHost.send(ctx, "dispatch.http", Arrays.asList("a-1", "a-2"));
		assertEquals(2, answers.size());
		String first = posted.poll(5, TimeUnit.SECONDS);
		assertTrue(first.contains("<string>a-1</string>"), first);
		assertEquals("received " + first.length(), answers.get(0));
	}

	@Test
	void httpRefusalFailsTheFlow() throws Exception {
		MuleMessage m = ctx.getClient().send("vm://dispatch.http", "refuse", null);
		assertNotNull(m.getExceptionPayload());
	}

	@Test
	void httpMultiThreadPostsInTheBackground() throws Exception {
		posted.clear();
		TransportsHost.send(ctx, "dispatch.http.threads", Arrays.asList("b-1", "b-2"));
		String one = posted.poll(5, TimeUnit.SECONDS);
		String two = posted.poll(5, TimeUnit.SECONDS);
		assertTrue((one + two).contains("b-1") && (one + two).contains("b-2"));
	}

	@Test
	void vmSendsToTheTargetFlowOfTheFolder() throws Exception {
		List answers = (List) TransportsHost.send(ctx, "dispatch.vm", "c-1");
		assertEquals(Arrays.asList("c-1@target"), answers);
	}

	@Test
	void vmMultiThreadSendsEachElement() throws Exception {
		TransportsHost.send(ctx, "dispatch.vm.threads", Arrays.asList("d-1", "d-2"));
		Object one = ctx.getClient().request("vm://dispatch.received", 5000).getPayload();
		Object two = ctx.getClient().request("vm://dispatch.received", 5000).getPayload();
		assertTrue(Arrays.asList(Arrays.asList("d-1"), Arrays.asList("d-2")).containsAll(Arrays.asList(one, two)), one + " " + two);
	}

	@Test
	void withEditPicksTheTargetByTheOrderType() throws Exception {
		posted.clear();
		Object http = TransportsHost.send(ctx, "dispatch.edit", order("http", "e-1"));
		assertTrue(posted.poll(5, TimeUnit.SECONDS).contains("e-1"));
		assertTrue(((String) http).startsWith("received "));
		String vm = (String) TransportsHost.send(ctx, "dispatch.edit", order("vm", "e-2"));
		assertTrue(vm.matches("\\{.*no=e-2.*\\}@target"), vm);
		assertEquals("other", ((Map) TransportsHost.send(ctx, "dispatch.edit", order("other", "e-3"))).get("orderType"));
	}

	@Test
	void dispatchFollowsTheUrlInThePayload() throws Exception {
		posted.clear();
		Map<String, Object> m = order("x", "f-1");
		m.put("dispatchUrl", url());
		TransportsHost.send(ctx, "dispatch", m);
		assertTrue(posted.poll(5, TimeUnit.SECONDS).contains("f-1"));
		m.put("dispatchUrl", "vm://dispatch.target");
		assertTrue(((String) TransportsHost.send(ctx, "dispatch", m)).endsWith("@target"));
	}
}
