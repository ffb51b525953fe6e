package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.BokeDeeClient;
import com.vellelia.dee.http.HttpRequest;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.webservice.WSRequest;
import java.io.File;
import java.net.Authenticator;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import javax.xml.ws.Endpoint;
import org.springframework.beans.factory.annotation.Autowired;
import wscontract.DeeServiceWrapped;

/**
 * 003's clients call a loaded flow: over HTTP through the servlet action mappings on /httpService,
 * over SOAP through the stand-in of their contract, which hands on to the server's SOAP entry.
 */
class ClientCallsTest extends FlowTestSupport {

	static final String DES_KEY = Base64.getEncoder().encodeToString("12345678".getBytes());

	static final KeyPair RSA;

	static {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			RSA = g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	IDeployDataAccess deployDataAccess;

	String url;

	@BeforeEach
	void flowAndMappings() {
		url = "http://127.0.0.1:" + port + "/httpService";
		deploy("HttpSvc", "Echo", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"SvcEcho\"}",
				inbound("SvcEcho") + channel("SvcEcho", true, "HttpSvc", "Echo", "N")
						+ groovy("SvcEcho", null, "N", "'got ' + (payload instanceof Map ? (payload.requestBody instanceof File"
								+ " ? payload.requestBody.name + ' ' + payload.requestBody.getText('UTF-8') : payload.requestBody) : payload)"),
				"autoRun=true\n");
		String rsaPrivate = Base64.getMimeEncoder().encodeToString(RSA.getPrivate().getEncoded());
		write("deployConfig/BaseConfig/ServletActionMapping.json", "["
				+ mapping("plain", "\"isauth\":0") + ","
				+ mapping("des", "\"isauth\":1,\"username\":\"u\",\"password\":\"p\",\"isdecode\":\"1\","
						+ "\"usecommonkey\":\"1\",\"common_deskey\":\"" + DES_KEY + "\",\"ischeckip\":1,\"whiteIP\":\"[\\\"127.0.0.1\\\"]\"") + ","
				+ mapping("rsa", "\"isauth\":0,\"isdecode\":\"1\",\"isString\":\"1\",\"iscrypto\":\"RSA\",\"rsaprivatekey\":\""
						+ rsaPrivate.replace("\r\n", "\\r\\n") + "\"") + ","
				+ mapping("elsewhere", "\"isauth\":0,\"ischeckip\":1,\"whiteIP\":\"[\\\"10.1.2.3\\\"]\"") + "]");
		// what the runtime caches after the licence check
		deployDataAccess.getCacheConfig().put("servletMappingConfig", deployDataAccess.findPublicDeployList("ServletActionMapping.json"));
		icm.loadNewIntegrationContext();
	}

	static String mapping(String key, String settings) {
		return "{\"id\":\"" + key + "\",\"key\":\"" + key + "\",\"interfaces\":\"HttpSvc\",\"services\":\"Echo\","
				+ "\"requestChannel\":\"SvcEcho\",\"method\":\"POST\",\"blackIP\":\"[]\",\"contentType\":\"\"," + settings + "}";
	}

	String call(HttpRequest request) {
		return (String) BokeDeeClient.getInstance().execute(request);
	}

	@Test
	void clientReachesTheFlowPlainAndEncrypted(@TempDir Path dir) throws Exception {
		assertEquals("got hello", call(new HttpRequest(url, "plain", Collections.singletonMap("requestBody", "hello"))));

		HttpRequest des = new HttpRequest(url, "des", "a long enough body that its DES text runs past one base64 line of 76 chars",
				DES_KEY, null);
		des.setAuthorization("u", "p");
		assertEquals("got a long enough body that its DES text runs past one base64 line of 76 chars", call(des));

		String publicKey = Base64.getMimeEncoder().encodeToString(RSA.getPublic().getEncoded());
		assertEquals("got secret", call(new HttpRequest(url, "rsa", "secret", null, publicKey)));

		// a File body: the client encrypts the file's bytes into <file>.temp and sends that as a file part
		File file = Files.write(dir.resolve("order.xml"), "<order>文件 body, past one base64 line of 76 chars</order>"
				.getBytes(StandardCharsets.UTF_8)).toFile();
		HttpRequest desFile = new HttpRequest(url, "des", file, DES_KEY, null);
		desFile.setAuthorization("u", "p");
		assertEquals("got order.xml <order>文件 body, past one base64 line of 76 chars</order>", call(desFile));
	}

	@Test
	void refusesAWrongKeyABadLoginAndAnAddressOutsideTheWhiteList() {
		HttpRequest wrongKey = new HttpRequest(url, "des", "body", Base64.getEncoder().encodeToString("87654321".getBytes()), null);
		wrongKey.setAuthorization("u", "p");
		assertTrue(assertThrows(RuntimeException.class, () -> call(wrongKey)).getMessage().contains("400"));

		HttpRequest badLogin = new HttpRequest(url, "des", "body", DES_KEY, null);
		badLogin.setAuthorization("u", "wrong");
		assertTrue(assertThrows(RuntimeException.class, () -> call(badLogin)).getMessage().contains("401"));

		HttpRequest outside = new HttpRequest(url, "elsewhere", Collections.singletonMap("requestBody", "x"));
		assertTrue(assertThrows(RuntimeException.class, () -> call(outside)).getMessage().contains("403"));
	}

	@Test
	void soapClientReachesTheFlowThroughTheContractStandIn() throws Exception {
		write("deployConfig/BaseConfig/WebServiceActionMapping.json", "[{\"id\":\"w\",\"key\":\"ws\",\"interfaces\":\"HttpSvc\","
				+ "\"services\":\"Echo\",\"requestChannel\":\"SvcEcho\",\"isauth\":1,\"username\":\"u\",\"password\":\"p\"}]");
		deployDataAccess.getCacheConfig().put("webServiceMappingConfig",
				deployDataAccess.findPublicDeployList("WebServiceActionMapping.json"));
		int standInPort;
		try (ServerSocket s = new ServerSocket(0)) {
			standInPort = s.getLocalPort();
		}
		Endpoint standIn = DeeServiceWrapped.publish(standInPort, "http://127.0.0.1:" + port + "/ws/DeeWSService");
		try {
			WSRequest request = new WSRequest("http://127.0.0.1:" + standInPort + "/BokeDee/services/deeSpServiceWrapped?wsdl",
					"deeServiceHv", Arrays.asList("<a/>", "ws"));
			request.setAuthorization("u", "p");
			assertEquals("got <a/>", BokeDeeClient.getInstance().execute(request));
			// each call is answered for its own login, not for one the JDK has cached before
			request.setAuthorization("u", "nope");
			assertThrows(RuntimeException.class, () -> BokeDeeClient.getInstance().execute(request));
			request.setAuthorization("u", "p");
			assertEquals("got <a/>", BokeDeeClient.getInstance().execute(request));
			// nor is a call without a login answered for the login of the call before
			WSRequest noLogin = new WSRequest("http://127.0.0.1:" + standInPort + "/BokeDee/services/deeSpServiceWrapped?wsdl",
					"deeServiceHv", Arrays.asList("<a/>", "ws"));
			assertThrows(RuntimeException.class, () -> BokeDeeClient.getInstance().execute(noLogin));
			assertEquals("got <a/>", BokeDeeClient.getInstance().execute(request));
		} finally {
			standIn.stop();
			Authenticator.setDefault(null);
		}
	}
}
