/*
 * Tests HttpRequest sent through BokeDeeClient against a JDK HttpServer that records the last
 * request's headers and body and answers with a settable status and reply. The body is kept as
 * ISO-8859-1 text, so each byte maps to exactly one char. That lets parts() split the multipart
 * body on its boundary, and lets utf8() or decryption recover the original bytes. The tests cover
 * form fields, file parts, basic auth, DES and RSA-wrapped DES body encryption, error status and
 * reply parsing.
 */
package com.vellelia.dee.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.vellelia.dee.BokeDeeClient;
import com.vellelia.dee.BokeDeeResponse;
import com.vellelia.dee.util.ResponseUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 003's HTTP client against a JDK HttpServer on 127.0.0.1 that records what it receives. */
class HttpClientTest {

	private HttpServer server;
	private String url;
	/**
	 * These fields are written by the server's handler thread and read by the test thread, hence
	 * volatile.
	 */
	private volatile Map<String, String> headers;
	private volatile String body;
	/**
	 * Tests change status and reply before calling execute to shape the next answer.
	 */
	private volatile int status = 200;
	private volatile String reply = "ok";

	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		// Port 0 picks a free port, and backlog 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/BokeDee/httpService", ex -> {
			Map<String, String> h = new HashMap<String, String>();
			for (String k : ex.getRequestHeaders().keySet()) {
				// Header names are lower-cased so lookups such as "content-type" do not depend on
				// how the server capitalises them.
				h.put(k.toLowerCase(), ex.getRequestHeaders().getFirst(k));
			}
			headers = h;
			// ISO-8859-1 maps every byte to one char and back, so no byte of the multipart body is
			// lost.
			body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/BokeDee/httpService";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** name -> {disposition header line, content}, from the multipart body received */
	private Map<String, String[]> parts() {
		// Parses the recorded multipart body into parts by name. With content type
		// "multipart/form-data; boundary=X" the delimiter is "--X", and the body must end with
		// "--X--\r\n". Once that ending is cut off, splitting on "--X\r\n" leaves an empty chunk
		// at index 0, which the loop skips. A part's first line is its Content-Disposition, its
		// content starts after the blank line, and the trailing CRLF before the next delimiter is
		// dropped.
		String ct = headers.get("content-type");
		assertTrue(ct.startsWith("multipart/form-data; boundary="));
		String boundary = "--" + ct.substring(ct.indexOf('=') + 1);
		assertTrue(body.endsWith(boundary + "--\r\n"));
		Map<String, String[]> parts = new LinkedHashMap<String, String[]>();
		String[] chunks = body.substring(0, body.length() - (boundary + "--\r\n").length()).split(java.util.regex.Pattern.quote(boundary + "\r\n"));
		for (int i = 1; i < chunks.length; i++) {
			String c = chunks[i];
			int end = c.indexOf("\r\n\r\n");
			String disposition = c.substring(0, c.indexOf("\r\n"));
			// The key is the value of name="..."; a disposition without that parameter would be
			// kept whole as its own key.
			String name = disposition.replaceAll(".*; name=\"([^\"]*)\".*", "$1");
			parts.put(name, new String[] { disposition, c.substring(end + 4, c.length() - 2) });
		}
		return parts;
	}

	/**
	 * Turns a part held as ISO-8859-1 chars back into UTF-8 text: the three UTF-8 bytes of one
	 * Chinese character arrive as three chars and become one again.
	 */
	private static String utf8(String latin1) {
		return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	private static byte[] desDecrypt(String base64, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("DES");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
		// The MIME decoder tolerates line breaks inside the base64 text, which the basic decoder
		// would reject.
		return c.doFinal(Base64.getMimeDecoder().decode(base64));
	}

	@Test
	void partsFilesAndBasicAuthReachTheServer() throws Exception {
		File f = dir.resolve("a.txt").toFile();
		Files.write(f.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("json", "{\"名\":1}");
		// A File value is sent as a file part named by its map key, with filename set from the
		// file.
		params.put("a.txt", f);
		HttpRequest hr = new HttpRequest(url, "AssetInventory", params);
		hr.setAuthorization("username2", "password2");
		reply = "回复";

		assertEquals("回复", BokeDeeClient.getInstance().execute(hr));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("username2:password2".getBytes()), headers.get("authorization"));
		Map<String, String[]> parts = parts();
		// Parts are expected in order: "action" first, then the parameters in map insertion order.
		assertEquals(Arrays.asList("action", "json", "a.txt"), new java.util.ArrayList<String>(parts.keySet()));
		assertEquals("AssetInventory", parts.get("action")[1]);
		assertEquals("{\"名\":1}", utf8(parts.get("json")[1]));
		assertTrue(parts.get("a.txt")[0].endsWith("; filename=\"a.txt\""));
		assertEquals("file body", parts.get("a.txt")[1]);
	}

	@Test
	void desKeyEncryptsTheBodyAndSendsNoKey() throws Exception {
		byte[] key = KeyGenerator.getInstance("DES").generateKey().getEncoded();
		String text = "<data>数据</data>";
		// Given a base64 DES key, the text body is sent DES-encrypted and base64-encoded as
		// requestBody; the key itself is never sent, and no Authorization header is added.
		HttpRequest hr = new HttpRequest(url, "act", text, Base64.getEncoder().encodeToString(key), null);
		BokeDeeClient.getInstance().execute(hr);

		Map<String, String[]> parts = parts();
		assertFalse(parts.containsKey("deskey"));
		assertNull(headers.get("authorization"));
		assertEquals(text, new String(desDecrypt(parts.get("requestBody")[1], key), StandardCharsets.UTF_8));
	}

	@Test
	void rsaPublicKeyEncryptsAFileBodyAndSendsItsDesKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		File f = dir.resolve("body.xml").toFile();
		byte[] content = new byte[500];
		// Seed 1 makes the 500 binary bytes the same on every run, so a failure can be reproduced.
		new java.util.Random(1).nextBytes(content);
		Files.write(f.toPath(), content);
		// Given an RSA public key instead, the file body is expected to be DES-encrypted with a
		// key that travels RSA-encrypted in the deskey part. The extra map entry arrives as a
		// plain part.
		HttpRequest hr = new HttpRequest(url, "act", f, null, Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()),
				Collections.singletonMap("k", "v"));
		BokeDeeClient.getInstance().execute(hr);

		Map<String, String[]> parts = parts();
		Cipher rsa = Cipher.getInstance("RSA");
		rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded())));
		byte[] desKey = rsa.doFinal(Base64.getMimeDecoder().decode(parts.get("deskey")[1]));
		// The encrypted file is sent under the original file name with ".temp" appended.
		assertTrue(parts.get("requestBody")[0].endsWith("; filename=\"body.xml.temp\""));
		assertArrayEquals(content, desDecrypt(parts.get("requestBody")[1], desKey));
		assertEquals("v", parts.get("k")[1]);
	}

	@Test
	void errorStatusFails() {
		// A 500 answer must make execute throw instead of returning the reply text.
		status = 500;
		HttpRequest hr = new HttpRequest(url, "act", Collections.emptyMap());
		assertThrows(RuntimeException.class, () -> BokeDeeClient.getInstance().execute(hr));
	}

	@Test
	void repliesAreReadAsJsonOrXml() throws Exception {
		reply = "{}";
		String json = BokeDeeClient.getInstance().execute(new HttpRequest(url, "act", Collections.emptyMap()));
		assertNotNull(ResponseUtil.unmarshalJson(json));
		reply = "<bokeDeeResponse/>";
		String xml = BokeDeeClient.getInstance().execute(new HttpRequest(url, "act", Collections.emptyMap()));
		assertTrue(ResponseUtil.unmarshalXml(xml) instanceof BokeDeeResponse);
		// Truncated JSON and XML with a different root element must both throw.
		assertThrows(RuntimeException.class, () -> ResponseUtil.unmarshalJson("[1"));
		assertThrows(RuntimeException.class, () -> ResponseUtil.unmarshalXml("<other/>"));
	}
}
