/*
 * Exercises the integration runtime's jobs end to end. Each test deploys its own interface through
 * FlowTestSupport and loads it with icm, then enters through one door: the run-manager controller,
 * the /http loop-back, the file-upload controller, the CXF web service, a generated WebService
 * inbound, the RMI gateway with its health report, the JDBC gateway and poller, or the node file
 * log. Several tests pass the licence check by statically mocking LicInfoVerify, which lasts only
 * inside their try blocks. Tests share JVM state through system properties, the cached mapping
 * config and the runtime info lists.
 */
package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;

import com.vellelia.dee.integration.channel.interceptor.ServiceCheckInterceptor;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.web.controller.InterfaceRunManagerController;
import com.vellelia.dee.integration.web.controller.LoadFileUploadController;
import com.vellelia.dee.integration.webservice.WS;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.LicInfoVerify;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.ws.soap.SOAPFaultException;
import org.apache.commons.io.FileUtils;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.messaging.Message;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;

/**
 * The jobs of the integration runtime, each from its entry point through a flow of its own.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class FlowJobsTest extends FlowTestSupport {

	@Autowired
	InterfaceRunManagerController runManager;

	@Autowired
	LoadFileUploadController upload;

	@Autowired
	IDeployDataAccess deployDataAccess;

	@Autowired
	ServiceRuntimeInfoManage runtimeInfo;

	/** A flow whose context notes its start in the system property "lifeOrder". */
	static void life(String name, String special) {
		// The MethodInvokingFactoryBean runs when the context creates it; its SpEL reads the
		// current lifeOrder and appends name plus ";". Creating A and then B therefore yields
		// "LifeA;LifeB;".
		deploy(name, "S", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"Http\",\"request_channel\":\"" + name + "Request\"}",
				inbound(name + "Request") + channel(name + "Request", true, name, "S", "N")
						+ groovy(name + "Request", null, "N", "payload")
						+ "<bean class=\"org.springframework.beans.factory.config.MethodInvokingFactoryBean\">"
						+ "<property name=\"staticMethod\" value=\"java.lang.System.setProperty\"/><property name=\"arguments\"><list>"
						+ "<value>lifeOrder</value><value>#{T(java.lang.System).getProperty('lifeOrder','')}" + name + ";</value>"
						+ "</list></property></bean>\n",
				special);
	}

	boolean running(String name) {
		// A name that was never loaded has no map entry, so this throws a NullPointerException
		// rather than returning false.
		return icm.getFolderContextMap().get(name).isRunning();
	}

	@Test
	void loadsStartsInOrderAndIsRunThroughTheController() {
		// LifeA and LifeB start on load, LifeB first by startIndex 1; LifeC is loaded but not
		// started because of autoRun=false.
		life("LifeA", "autoRun=true\nstartIndex=2\n");
		life("LifeB", "autoRun=true\nstartIndex=1\n");
		life("LifeC", "autoRun=false\n");
		icm.loadNewIntegrationContext();
		assertTrue(running("LifeA") && running("LifeB"));
		assertFalse(running("LifeC"));

		MockHttpServletRequest request = new MockHttpServletRequest();
		// With no licence mock the controller refuses, so the body is not a JSON array and LifeA
		// keeps running.
		String refused = runManager.handleMessage(request, "stop", "[\"LifeA\"]").getBody();
		assertFalse(refused.startsWith("["), refused);
		assertTrue(running("LifeA"));

		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			// These stubs apply only until the try block closes the MockedStatic.
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			lic.when(() -> LicInfoVerify.verifyMaxInterface(anyInt())).thenReturn("success");
			// A successful stop reports "mode":"start" for the interface it stopped.
			assertTrue(runManager.handleMessage(request, "stop", "[\"LifeA\"]").getBody().contains("\"mode\":\"start\""));
			assertFalse(running("LifeA"));
			runManager.handleMessage(request, "start", "[\"LifeA\",\"LifeC\"]");
			assertTrue(running("LifeA") && running("LifeC"));

			// LifeD's files are written after the last load, so it can only run once refresh picks
			// them up.
			life("LifeD", "autoRun=true\n");
			runManager.handleMessage(request, "refresh", null);
			assertTrue(running("LifeD"));

			// Cleared so that lifeOrder holds only the creation order from this reload.
			System.clearProperty("lifeOrder");
			runManager.handleMessage(request, "reload", null);
			assertTrue(running("LifeA") && running("LifeD"));
			// no startIndex first, then by startIndex
			String order = System.getProperty("lifeOrder");
			// The expected order is D;B;A: LifeD has no startIndex, while LifeB has 1 and LifeA
			// has 2. LifeC stays stopped after the reload because of autoRun=false, even though it
			// was started by hand before.
			assertTrue(order.indexOf("LifeD;") < order.indexOf("LifeB;") && order.indexOf("LifeB;") < order.indexOf("LifeA;"), order);
			assertFalse(running("LifeC"));
		}

		String published = runManager.getServicePublishInfo(request, null).getBody();
		assertTrue(published.contains("/http/LifeBRequest"), published);
		// Split with limit -1 keeps trailing empty strings, so pieces minus one counts
		// occurrences: "x/http/LifeBRequest" splits into 2 pieces, meaning 1 occurrence.
		assertEquals(1, published.split("/http/LifeBRequest", -1).length - 1);
	}

	@Test
	void requestCrossesTheLoopBackToTheFlowAndBack() {
		// The first node builds "hello dee/abc" from the name parameter and the X-Test header,
		// read back as inbound property x-test. The second node sets a response header and
		// upper-cases the text.
		deploy("HttpEcho", "Echo", "{\"id\":\"p1\",\"bigType\":\"inbound\",\"smallType\":\"Http\",\"request_channel\":\"EchoRequest\"}",
				inbound("EchoRequest") + channel("EchoRequest", true, "HttpEcho", "Echo", "Greet")
						+ groovy("EchoRequest", "EchoReply", "Greet", "'hello ' + payload.name + '/' + message.getInboundProperty('x-test')")
						+ channel("EchoReply", false, "HttpEcho", "Echo", "Reply")
						+ groovy("EchoReply", null, "Reply", "message.setInboundProperty('Http_Response_Header', ['X-Flow': 'echo']); payload.toUpperCase()"),
				"autoRun=true\nstartIndex=1\n");
		icm.loadNewIntegrationContext();

		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Test", "abc");
		// A standalone TestRestTemplate is not bound to the server, so the full URL with the
		// random port is given.
		ResponseEntity<String> r = new TestRestTemplate().exchange("http://127.0.0.1:" + port + "/http/EchoRequest?name=dee",
				HttpMethod.GET, new HttpEntity<>(headers), String.class);
		assertEquals("HELLO DEE/ABC", r.getBody());
		assertEquals("echo", r.getHeaders().getFirst("X-Flow"));
	}

	@Test
	void rawBodyReachesTheFlowAndAnUnboundChannelFails() {
		// The raw bytes arrive under bokedee_request_body, are decoded as UTF-8 and reversed, so
		// "abc" becomes "cba".
		deploy("HttpBody", "Body", "{\"id\":\"p1\",\"bigType\":\"inbound\",\"smallType\":\"Http\",\"request_channel\":\"BodyRequest\"}",
				inbound("BodyRequest") + channel("BodyRequest", true, "HttpBody", "Body", "N")
						+ groovy("BodyRequest", null, "N", "new String(payload.bokedee_request_body, 'UTF-8').reverse()"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		TestRestTemplate rest = new TestRestTemplate();
		assertEquals("cba", rest.postForObject("http://127.0.0.1:" + port + "/http/BodyRequest", new HttpEntity<>("abc", headers),
				String.class));
		// No flow listens on NoSuchChannel, so the loop-back answers 500.
		assertEquals(500, rest.postForEntity("http://127.0.0.1:" + port + "/http/NoSuchChannel", new HttpEntity<>("x", headers),
				String.class).getStatusCodeValue());
	}

	@Test
	void formShowsTheServiceAndTheUploadReachesItsFlow() throws Exception {
		// The flow returns two rows of one/two pairs, the batch field and then the file's name and
		// text, which the upload page shows as table cells.
		deploy("Upload", "Import", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"UploadImport\"}",
				inbound("UploadImport") + channel("UploadImport", true, "Upload", "Import", "N") + groovy("UploadImport", null, "N",
						"[[one: 'batch', two: payload.batch], [one: payload.file.name, two: payload.file.text]]"),
				"autoRun=true\n");
		// Links Upload/Import to the upload form: multipart field "file", type txt, and one
		// required field "batch".
		write("deployConfig/BaseConfig/VmFileImport.json", "[{\"id\":\"v1\",\"interfaces\":\"Upload\",\"services\":\"Import\","
				+ "\"interfacesName\":\"Upload\",\"servicesName\":\"Import\",\"fileName\":\"file\",\"fileType\":\"txt\","
				+ "\"data\":[{\"key\":\"batch\",\"displayName\":\"Batch\",\"allowBlank\":\"false\"}]}]");
		icm.loadNewIntegrationContext();

		// Without the licence mock the detail page carries no form.
		String refused = new TestRestTemplate().getForObject("http://127.0.0.1:" + port + "/fileUpload?action=detail&services=Import",
				String.class);
		assertFalse(refused.contains("<form"), refused);

		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			MockHttpServletRequest detail = new MockHttpServletRequest("GET", "/fileUpload");
			detail.addParameter("action", "detail");
			detail.addParameter("services", "Import");
			String form = upload.handleRequest(detail, new MockHttpServletResponse());
			// The accept attribute is expected as ".txt,.TXT,.txt", built from fileType txt.
			assertTrue(form.contains("name=\"batch\"") && form.contains("accept=\".txt,.TXT,.txt\"") && form.contains("Upload / Import"),
					form);

			MockHttpServletRequest post = new MockHttpServletRequest("POST", "/fileUpload");
			post.setContentType("multipart/form-data; boundary=b");
			// MockHttpServletRequest does not parse a multipart body, so the fields are added as
			// parameters and the file as a part.
			post.addParameter("action", "upload");
			post.addParameter("services", "Import");
			post.addParameter("batch", "B1");
			post.addPart(new MockPart("file", "a.txt", "hello".getBytes(StandardCharsets.UTF_8)));
			String page = upload.handleRequest(post, new MockHttpServletResponse());
			assertTrue(page.contains(">B1</td>") && page.contains(">a.txt</td>") && page.contains(">hello</td>"), page);
		}
	}

	// A CXF proxy of WS aimed at the server's /ws/DeeWSService, with the given Basic credentials.
	WS client(String user, String password) {
		JaxWsProxyFactoryBean f = new JaxWsProxyFactoryBean();
		f.setServiceClass(WS.class);
		f.setAddress("http://127.0.0.1:" + port + "/ws/DeeWSService");
		f.setUsername(user);
		f.setPassword(password);
		return (WS) f.create();
	}

	@Test
	void actionRunsItsFlowBehindBasicAuth() {
		deploy("WsEntry", "Order", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"WsOrder\"}",
				inbound("WsOrder") + channel("WsOrder", true, "WsEntry", "Order", "N") + groovy("WsOrder", null, "N", "'got ' + payload"),
				"autoRun=true\n");
		// Key order requires login u/p and key open requires none; both route to WsOrder.
		write("deployConfig/BaseConfig/WebServiceActionMapping.json", "[{\"id\":\"m1\",\"key\":\"order\",\"interfaces\":\"WsEntry\","
				+ "\"services\":\"Order\",\"requestChannel\":\"WsOrder\",\"isauth\":1,\"username\":\"u\",\"password\":\"p\"},"
				+ "{\"id\":\"m2\",\"key\":\"open\",\"interfaces\":\"WsEntry\",\"services\":\"Order\",\"requestChannel\":\"WsOrder\",\"isauth\":0}]");
		// what the runtime caches after the licence check
		deployDataAccess.getCacheConfig().put("webServiceMappingConfig",
				deployDataAccess.findPublicDeployList("WebServiceActionMapping.json"));
		icm.loadNewIntegrationContext();

		assertEquals("got <a/>", client("u", "p").deeService("order", "<a/>"));
		assertEquals("got x", client(null, null).deeService("open", "x"));
		// A wrong password is expected as a SOAP fault mentioning 401, and an unknown key as a
		// fault naming that key.
		assertTrue(assertThrows(SOAPFaultException.class, () -> client("u", "bad").deeService("order", "x")).getMessage()
				.contains("401"));
		assertTrue(assertThrows(SOAPFaultException.class, () -> client(null, null).deeService("none", "x")).getMessage()
				.contains("none"));
	}

	/** An interface whose service has a WebService inbound: operation greet(name), Basic login u/p. */
	static void deployGreeter() {
		// This JSON is written as a string inside the processor JSON, so its quotes are escaped
		// twice: the Java literal \\\" becomes \" in the file.
		String define = "{\\\"serviceName\\\":\\\"greeter\\\",\\\"targetNamespace\\\":\\\"http://flows.test/\\\",\\\"methodName\\\":\\\"greet\\\","
				+ "\\\"requestParams\\\":[{\\\"key\\\":\\\"name\\\",\\\"type\\\":\\\"java.lang.String\\\",\\\"isArray\\\":\\\"false\\\"}],"
				+ "\\\"responseParams\\\":[{\\\"key\\\":\\\"greeting\\\",\\\"type\\\":\\\"java.lang.String\\\",\\\"isArray\\\":\\\"false\\\"}],"
				+ "\\\"isAuth\\\":1,\\\"username\\\":\\\"u\\\",\\\"password\\\":\\\"p\\\"}";
		// The processor JSON has no request_channel here; the flow's channel takes this
		// boke_dee_ws_ name built from the interface and service names.
		String channel = "boke_dee_ws_WsService_Greet";
		deploy("WsService", "Greet", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"WebService\",\"paramDefine\":\"" + define + "\"}",
				inbound(channel) + channel(channel, true, "WsService", "Greet", "N") + groovy(channel, null, "N", "'hi ' + payload.name"),
				"autoRun=true\n");
	}

	/** greet("dee") on the endpoint generated for deployGreeter's service. */
	static ResponseEntity<String> greet(int port, String user, String password) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_XML);
		String call = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<t:greetResquest xmlns:t=\"http://flows.test/\"><name>dee</name></t:greetResquest></s:Body></s:Envelope>";
		return new TestRestTemplate(user, password).postForEntity("http://127.0.0.1:" + port + "/ws/Greeter",
				new HttpEntity<>(call, headers), String.class);
	}

	@Test
	void webServiceInboundIsGeneratedCompiledAndPublished() {
		deployGreeter();
		icm.loadNewIntegrationContext();

		ResponseEntity<String> r = greet(port, "u", "p");
		assertTrue(r.getBody().contains(">hi dee</greeting>"), r.getBody());
		// With a wrong password the endpoint is expected to answer HTTP 500.
		assertEquals(500, greet(port, "u", "bad").getStatusCodeValue());
	}

	@Test
	void flowAnswersOverRmiAndReportsItsRunToTheHealthServer() {
		// The step sleeps 20 ms and doubles the payload, so 21 becomes 42.
		deploy("Health", "Check", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"HealthCheck\"}",
				inbound("HealthCheck") + channel("HealthCheck", true, "Health", "Check", "N")
						+ groovy("HealthCheck", null, "N", "sleep(20); payload * 2"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();
		Map<String, Object> slow = new HashMap<>();
		slow.put("warningValue", 1);
		// A threshold of 1 under the key built from the channel name plus TimeOutOfSetting, so
		// this run, which sleeps 20 ms, is expected to be recorded as slow.
		runtimeInfo.getWarningConfig().put("HealthCheckTimeOutOfSetting", slow);

		// The RMI name is the fixed gateway prefix plus the flow's request channel, looked up in
		// the registry on RMI_PORT.
		Message<?> reply = (Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.HealthCheck").handleRequestMessage(MessageBuilder.withPayload(21).build());
		assertEquals(42, reply.getPayload());

		Map<String, Object> status = (Map<String, Object>) runtimeInfo.getServiceInfo().get("Health").get("Check");
		assertEquals("1", status.get("todayExecuteCount").toString());
		assertEquals("1", status.get("todaySuccessCount").toString());
		List<Map> slowRuns = runtimeInfo.getWarningInfo().get("TimeOutOfSetting");
		// Reads the last entry because the list can hold warnings from earlier tests on the same
		// server.
		assertEquals("Check", slowRuns.get(slowRuns.size() - 1).get("servicename"));
	}

	// A named in-memory H2 database kept alive by DB_CLOSE_DELAY=-1, so the test's JdbcTemplate
	// and the flow's ds bean share one database across connections.
	static final String URL = "jdbc:h2:mem:flows;DB_CLOSE_DELAY=-1";

	// Upper-case keys match the #[map-payload:ID] and #[map-payload:NAME] placeholders in the
	// insert.
	static Map<String, Object> item(int id, String name) {
		Map<String, Object> m = new HashMap<>();
		m.put("ID", id);
		m.put("NAME", name);
		return m;
	}

	@Test
	void gatewayWritesEachItemAndPollerReadsNewRows() throws Exception {
		JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(URL));
		db.execute("create table ITEMS(ID int primary key, NAME varchar(20), FLAG int default 0)");
		String ds = "<bean id=\"ds\" class=\"org.springframework.jdbc.datasource.DriverManagerDataSource\">"
				+ "<property name=\"url\" value=\"" + URL + "\"/></bean>\n";
		// The gateway inserts each map of a list payload. The poller selects rows with FLAG 0
		// every 100 ms and marks them with updateSql, and its Groovy step appends the read names
		// to jdbcSeen before sending to nullChannel.
		deploy("Jdbc", "Save", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"JdbcSave\"}",
				ds + inbound("JdbcSave") + channel("JdbcSave", true, "Jdbc", "Save", "N")
						+ "<bean id=\"save\" class=\"com.vellelia.dee.integration.jdbc.DeeJdbcOutboundGateway\"><constructor-arg ref=\"ds\"/>"
						+ "<constructor-arg value=\"insert into ITEMS(ID, NAME) values(#[map-payload:ID], #[map-payload:NAME])\"/></bean>"
						+ "<int:service-activator input-channel=\"JdbcSave\" ref=\"save\"/>\n"
						+ "<bean id=\"unread\" class=\"com.vellelia.dee.integration.jdbc.JdbcPollingChannelAdapter\"><constructor-arg ref=\"ds\"/>"
						+ "<constructor-arg value=\"select ID, NAME from ITEMS where FLAG = 0\"/>"
						+ "<property name=\"updateSql\" value=\"update ITEMS set FLAG = 1 where ID in (:ID)\"/></bean>"
						+ "<int:inbound-channel-adapter ref=\"unread\" channel=\"JdbcRead\"><int:poller fixed-delay=\"100\"/></int:inbound-channel-adapter>"
						+ channel("JdbcRead", true, "Jdbc", "Save", "R")
						+ groovy("JdbcRead", "nullChannel", "R", "System.setProperty('jdbcSeen', System.getProperty('jdbcSeen', '') + payload*.NAME.join('')); payload"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();

		Object reply = ((org.springframework.messaging.Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.JdbcSave")
				.handleRequestMessage(MessageBuilder.withPayload(Arrays.asList(item(1, "a"), item(2, "b"))).build())).getPayload();
		assertEquals(2, ((List<?>) reply).size());
		// One result per item, each reporting one updated row.
		assertEquals(1, ((Map<?, ?>) ((List<?>) reply).get(0)).get("updated"));
		assertEquals(2, db.queryForObject("select count(*) from ITEMS", Integer.class));

		// Waits up to 50 × 100 ms for the poller to record both names; a single read of both rows
		// or two polls of one row each both give "ab".
		for (int i = 0; i < 50 && !"ab".equals(System.getProperty("jdbcSeen")); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, db.queryForObject("select count(*) from ITEMS where FLAG = 0", Integer.class));
		assertEquals("ab", System.getProperty("jdbcSeen"));
	}

	@Test
	void nodesAreLoggedToFilesTimedAndSized() throws Exception {
		deploy("Logged", "Run", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"LoggedRun\"}",
				inbound("LoggedRun") + channel("LoggedRun", true, "Logged", "Run", "First")
						+ groovy("LoggedRun", "LoggedNext", "First", "message.setInboundProperty('seen', 'yes'); payload + '-1'")
						+ channel("LoggedNext", false, "Logged", "Run", "Second")
						+ groovy("LoggedNext", null, "Second", "payload + '-2-' + message.getInboundProperty('seen')"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();
		// Keeps the debug log uncompressed so it can be read below as plain text.
		System.setProperty("debugLogCompress", "false"); // as loadCacheConfig sets it from SystemConfig.json
		Map<String, Object> big = new HashMap<>();
		big.put("warningValue", 1);
		// A size threshold of 1 under LoggedRun plus OverSettingSize, which the message is
		// expected to exceed.
		runtimeInfo.getWarningConfig().put("LoggedRunOverSettingSize", big);

		Object reply = ((org.springframework.messaging.Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.LoggedRun").handleRequestMessage(MessageBuilder.withPayload("in").build()))
				.getPayload();
		// "in" becomes "in-1" at First, which also sets seen; Second then adds "-2-yes", showing
		// the inbound property survives between nodes.
		assertEquals("in-1-2-yes", reply);

		Collection<File> logs = FileUtils.listFiles(new File(DeployConstant.LOG_DEBUGLOG_PATH + "/Logged/Run"), null, true);
		// The one file under Logged/Run holds entries for both nodes, First before Second.
		assertEquals(1, logs.size());
		String log = FileUtils.readFileToString(logs.iterator().next(), StandardCharsets.UTF_8);
		assertTrue(log.indexOf("\"Transformer_Name\":\"First\"") < log.indexOf("\"Transformer_Name\":\"Second\""), log);
		assertTrue(log.contains("in-1"), log);

		ServiceCheckInterceptor check = icm.getFolderContextMap().get("Logged").getBean(ServiceCheckInterceptor.class);
		// The oversize warning is expected to leave service Run marked false in its start node's
		// ServiceCheckInterceptor.
		assertFalse(check.getServiceStatus().get("Run"));
		List<Map> oversized = runtimeInfo.getWarningInfo().get("OverSettingSize");
		assertEquals("Run", oversized.get(oversized.size() - 1).get("servicename"));
	}
}
