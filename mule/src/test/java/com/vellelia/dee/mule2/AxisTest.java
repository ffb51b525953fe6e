package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The Axis 1.4 transformers against a SOAP endpoint on a JDK HttpServer that answers from the call. */
class AxisTest {

	static HttpServer soap;

	static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		soap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		soap.createContext("/services/dee", ex -> {
			try {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;) {
					buf.write(b);
				}
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(buf.toByteArray()))
						.getDocumentElement().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
				Element op = null;
				for (Node n = body.getFirstChild(); op == null && n != null; n = n.getNextSibling()) {
					op = n instanceof Element ? (Element) n : null;
				}
				StringBuilder args = new StringBuilder();
				for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						args.append(args.length() == 0 ? "" : "|").append(n.getTextContent());
					}
				}
				calls.add(op.getLocalName() + "(" + args + ")");
				if (args.indexOf("refuse") != -1) {
					throw new IllegalStateException("refused");
				}
				String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
						+ "<soapenv:Body><ns1:" + op.getLocalName() + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
						+ " xmlns:ns1=\"" + op.getNamespaceURI() + "\"><return xsi:type=\"xsd:string\">hello " + args.toString().replace("&", "&amp;").replace("<", "&lt;")
						+ "</return></ns1:" + op.getLocalName() + "Response></soapenv:Body></soapenv:Envelope>";
				byte[] answer = xml.getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				ex.sendResponseHeaders(200, answer.length);
				ex.getResponseBody().write(answer);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		soap.start();
		System.setProperty("dee.soap.url", "http://127.0.0.1:" + soap.getAddress().getPort() + "/services/dee");
		ctx = TransportsHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
		soap.stop(0);
	}

	@Test
	void anRpcCallSendsThePayloadArgumentsAndReturnsTheAnswer() throws Exception {
		calls.clear();
		assertEquals("hello ada", TransportsHost.send(ctx, "axis.call", new Object[] { "ada" }));
		assertEquals("greet(ada)", calls.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void theErpSaveSendsTheDataAsXStreamAndPassesBokeDeeDataOn() throws Exception {
		calls.clear();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("code", "M-1");
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("mapWebserviceData", data);
		payload.put("BokeDeeData", "next");
		assertEquals("next", TransportsHost.send(ctx, "axis.map", payload));
		String call = calls.poll(5, TimeUnit.SECONDS);
		assertTrue(call.startsWith("unsafeInvokeService(saveAdapterObject|"), call);
		assertTrue(call.contains("M-1"), call);
	}

	@Test
	void aRefusedCallFailsTheFlow() throws Exception {
		assertNotNull(ctx.getClient().send("vm://axis.call", new Object[] { "refuse" }, null).getExceptionPayload());
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("mapWebserviceData", "refuse");
		payload.put("BokeDeeData", "next");
		assertNotNull(ctx.getClient().send("vm://axis.map", payload, null).getExceptionPayload());
	}
}
