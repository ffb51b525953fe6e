package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestinationManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vellelia.dee.integration.transformer.Steps;
import com.vellelia.dee.integration.web.controller.InterfaceWsAndHttpTestController;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.annotation.Resource;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The steps that talk to another server, each group chained in a flow that the server loads and
 * that is called through its /http entry, against local servers on 127.0.0.1 and free ports:
 * Apache MINA FtpServer (plain, FTPS explicit and implicit with a key pair made for the run),
 * Apache SSHD's SFTP server, the JDK's HttpServer, a CXF endpoint, the JCo stand-in, and another
 * flow of the same server over the RMI loop-back. The error paths the steps check run the step
 * alone against the same servers.
 */
class RemoteStepsFlowTest extends FlowTestSupport {

	@TempDir
	static Path tmp;

	@Autowired
	InterfaceWsAndHttpTestController httpTestTool;

	static Path home;

	static final List<FtpServer> ftpServers = new ArrayList<>();

	static int ftp, ftps, implicitFtps;

	static SSLContext jvmDefault;

	static SshServer sshd;

	static HttpServer http;

	static String base;

	static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

	static Endpoint soap;

	static String wsdl;

	@BeforeAll
	static void startServers() throws Exception {
		home = Files.createDirectory(tmp.resolve("home"));
		Path keystore = tmp.resolve("ftps.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.toString(),
				"-storepass", "secret", "-keypass", "secret", "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
						.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore.toFile());
		ssl.setKeystorePassword("secret");
		ftp = ftpServer(null, false);
		ftps = ftpServer(ssl.createSslConfiguration(), false);
		implicitFtps = ftpServer(ssl.createSslConfiguration(), true);
		// the FTPS steps open their data channels with the JVM's default SSL socket factory
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		jvmDefault = SSLContext.getDefault();
		SSLContext.setDefault(context);

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "dee".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sshd.start();

		// /echo answers the method, App_Key, Authorization, content type and body; /collect keeps
		// what is posted; /servlet is the ERP or Yigo servlet; /status/500 fails
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/echo", ex -> reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " App_Key="
				+ ex.getRequestHeaders().getFirst("App_Key") + " Authorization=" + ex.getRequestHeaders().getFirst("Authorization") + " "
				+ ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body(ex)));
		http.createContext("/collect", ex -> {
			posted.add(body(ex));
			reply(ex, 200, "ok");
		});
		http.createContext("/status/500", ex -> reply(ex, 500, "boom"));
		http.createContext("/servlet", RemoteStepsFlowTest::servlet);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();

		try (ServerSocket s = new ServerSocket(0)) {
			String address = "http://127.0.0.1:" + s.getLocalPort() + "/orders";
			s.close();
			soap = Endpoint.publish(address, new OrderService());
			wsdl = address + "?wsdl";
		}
	}

	static int ftpServer(SslConfiguration ssl, boolean implicit) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		lf.setSslConfiguration(ssl);
		lf.setImplicitSsl(implicit);
		Listener listener = lf.createListener();
		factory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("dee");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		ftpServers.add(server);
		return listener.getPort();
	}

	@AfterAll
	static void stopServers() throws Exception {
		ftpServers.forEach(FtpServer::stop);
		SSLContext.setDefault(jvmDefault);
		sshd.stop(true);
		http.stop(0);
		soap.stop();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("."), "*.jcoDestination")) {
			for (Path file : files) {
				Files.delete(file);
			}
		}
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/** The ERP (paras) or Yigo (JsonString: gzip, Base64) servlet: returns the JSON it was sent as data. */
	@SuppressWarnings("rawtypes")
	static void servlet(HttpExchange ex) throws IOException {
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

	public static class Order {
		public String code;
		public int amount;
		public byte[] note;
		public List<String> tags;
		@XmlElement(name = "ship_to")
		public Party shipTo;
		public Size size = Size.LARGE;
	}

	public static class Party {
		public String city;
	}

	public enum Size {
		SMALL, LARGE
	}

	@WebService(targetNamespace = "http://orders.test/", serviceName = "OrderService")
	public static class OrderService {
		@Resource
		WebServiceContext context;

		public String place(@WebParam(name = "customer") String customer, @WebParam(name = "order") Order order) {
			return customer + " ordered " + order.amount + " x " + order.code;
		}

		/** the customer and the user name of the request's basic authorization */
		public String who(@WebParam(name = "customer") String customer) {
			AuthorizationPolicy auth = (AuthorizationPolicy) context.getMessageContext().get(AuthorizationPolicy.class.getName());
			return customer + " as " + (auth == null ? null : auth.getUserName());
		}

		/** the order as it came, none for an order without a code */
		public Order copy(@WebParam(name = "order") Order order) {
			return order.code == null ? null : order;
		}
	}

	/** A folder of the servers' home with the given files, each holding its own name. */
	static Path folder(String name, String... files) throws IOException {
		Path dir = Files.createDirectories(home.resolve(name));
		for (String file : files) {
			Files.write(dir.resolve(file), file.getBytes(StandardCharsets.UTF_8));
		}
		return dir;
	}

	/** A property value as the console's template writes it; "ref:x" refers to bean x. */
	static String value(Object v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof Map) {
			((Map<?, ?>) v).forEach((k, x) -> b.append("<entry key=\"").append(k).append("\">").append(value(x)).append("</entry>"));
			return "<map>" + b + "</map>";
		}
		if (v instanceof List) {
			((List<?>) v).forEach(x -> b.append(value(x)));
			return "<list>" + b + "</list>";
		}
		if (v instanceof String && ((String) v).startsWith("ref:")) {
			return "<ref bean=\"" + ((String) v).substring(4) + "\"/>";
		}
		return v instanceof String ? "<value><![CDATA[" + v + "]]></value>" : "<value type=\"" + v.getClass().getName() + "\">" + v + "</value>";
	}

	/** name, value, name, value, ... as a map in that order */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Deploys and loads interface name whose service S is reached on channel name (over the RMI
	 * loop-back, as /http/name does) and runs the steps in turn, each a 001 transformer's simple
	 * name and its properties (name, value, ...), or a Groovy script.
	 */
	void flow(String name, String beans, Object[]... steps) {
		StringBuilder xml = new StringBuilder(beans).append(inbound(name));
		for (int i = 0; i < steps.length; i++) {
			String in = i == 0 ? name : name + i, out = i + 1 < steps.length ? name + (i + 1) : null, node = "n" + i;
			xml.append(channel(in, i == 0, name, "S", node));
			if (steps[i].length == 1) {
				xml.append(groovy(in, out, node, (String) steps[i][0]));
				continue;
			}
			StringBuilder entries = new StringBuilder();
			for (int p = 1; p < steps[i].length; p += 2) {
				entries.append("<entry key=\"").append(steps[i][p]).append("\">").append(value(steps[i][p + 1])).append("</entry>");
			}
			xml.append(step(in, out, node, "com.vellelia.dee.integration.transformer." + steps[i][0], entries.toString()));
		}
		deploy(name, "S", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"Http\",\"request_channel\":\"" + name + "\"}", xml.toString(),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();
	}

	/** A flow step's properties without its transformer's name, for running the step alone. */
	static Object[] rest(Object[] step) {
		return Arrays.copyOfRange(step, 1, step.length);
	}

	String call(String name, String... headers) {
		HttpHeaders h = new HttpHeaders();
		for (int i = 0; i < headers.length; i += 2) {
			h.set(headers[i], headers[i + 1]);
		}
		return new TestRestTemplate().exchange("http://127.0.0.1:" + port + "/http/" + name, HttpMethod.GET, new HttpEntity<>(h), String.class)
				.getBody();
	}

	/** A Groovy step that adds the payload's text to the inbound property "got" and hands the payload on. */
	static final Object[] NOTE = {"def t = payload instanceof List ? payload.collect { new String(it, 'UTF-8') }.join(',') : new String(payload, 'UTF-8');"
			+ " message.setInboundProperty('got', (message.getInboundProperty('got') ?: '') + t + '|'); payload"};

	static Object[] ftpStep(String step, int port, String path, Object... more) {
		List<Object> p = new ArrayList<>(Arrays.asList(step, "host", "127.0.0.1", "port", port, "username", "dee", "password", "secret", "path",
				path, "passiveMode", true, "implicit", port == implicitFtps));
		p.addAll(Arrays.asList(more));
		return p.toArray();
	}

	static Object[] ftpRead(String step, int port, String path, Object... more) {
		List<Object> p = new ArrayList<>(Arrays.asList("pattern", "*.txt", "caseSensitive", false, "fileRenameSuffix", "reading", "moveFileSuffix",
				"done", "binaryTransfer", true, "streaming", false, "encoding", "UTF-8"));
		p.addAll(Arrays.asList(more));
		return ftpStep(step, port, path, p.toArray());
	}

	static Object[] ftpRename(String step, int port, String path) {
		return ftpStep(step, port, path, "alreadyReadFolder", "old", "fileRenameBeforeSuffix", ".reading", "fileRenameAfterSuffix", "ok",
				"maxProcessFile", 10);
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	@Test
	void ftpAndFtpsStepsReadAndFileAwayInAFlow() throws Exception {
		Path plain = folder("ftp", "a.txt", "b.txt", "c.csv", "old.txt.done"), explicit = folder("ftps", "d.txt", "e.txt"),
				implicit = folder("implicit", "f.txt");
		Files.createDirectory(plain.resolve("alreadyrread")); // the step makes only the day's folder
		Files.createDirectory(explicit.resolve("alreadyrread"));
		flow("FtpFiles", "", ftpRead("FtpReadTransformer", ftp, "/ftp"), ftpRename("FtpRenameTransformer", ftp, "/ftp"),
				new Object[] {"message.setInboundProperty('got', message.getInboundProperty('filename') + ':');"
						+ " message.setInboundProperty('bokedee_read_filename', ''); payload"}, NOTE,
				ftpRead("FtpsReadTransformer", ftps, "/ftps"), ftpRename("FtpsRenameTransformer", ftps, "/ftps"), NOTE,
				ftpRead("FtpsReadTransformer", implicitFtps, "/implicit"), ftpRename("FtpsRenameTransformer", implicitFtps, "/implicit"), NOTE,
				new Object[] {"message.getInboundProperty('got')"});

		// the request's header names the one file to read
		assertEquals("b.txt:b.txt|d.txt,e.txt|f.txt|", call("FtpFiles", "bokedee_read_filename", "b.txt"));
		assertTrue(Files.exists(plain.resolve("old/b.txt.ok")) && Files.exists(plain.resolve("a.txt")) && Files.exists(plain.resolve("c.csv")));
		assertTrue(Files.exists(plain.resolve("alreadyrread/" + today() + "/old.txt.done")));
		assertTrue(Files.exists(explicit.resolve("old/d.txt.ok")) && Files.exists(explicit.resolve("old/e.txt.ok")));
		assertTrue(Files.exists(implicit.resolve("old/f.txt.ok")));
	}

	@Test
	void ftpReadWithoutSuffixSettingsMarksReadFilesWithReading() throws Throwable {
		Path dir = folder("plain", "a.txt", "b.txt.reading");
		Object payload = Steps.message("FtpReadTransformer", "start", rest(ftpRead("", ftp, "/plain", "fileRenameSuffix", null, "moveFileSuffix", null)))
				.getPayload();
		assertArrayEquals("a.txt".getBytes(StandardCharsets.UTF_8), (byte[]) payload);
		assertTrue(Files.exists(dir.resolve("a.txt.reading")));

		dir = folder("plainSftp", "a.txt");
		payload = Steps.message("SftpReadTransformer", "start", "address", sftp("secret", "/plainSftp"), "pattern", "*.txt", "fileNameEncoding",
				"UTF-8").getPayload();
		assertEquals("a.txt", new String(((InputStream) payload).readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(Files.exists(dir.resolve("a.txt.reading")));
	}

	@Test
	void ftpsReadStreamsEachFileAndRenamesIt() throws Throwable {
		Path dir = folder("streams", "a.txt", "b.txt");
		List<?> payload = (List<?>) Steps.message("FtpsReadTransformer", "start", rest(ftpRead("", ftps, "/streams", "streaming", true)))
				.getPayload();
		assertEquals("a.txt", new String(((InputStream) payload.get(0)).readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("b.txt", new String(((InputStream) payload.get(1)).readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(Files.exists(dir.resolve("a.txt.reading")) && Files.exists(dir.resolve("b.txt.reading")));
	}

	@Test
	void ftpReadLosesNoFileReadBeforeALaterFileFails() throws Throwable {
		// b.txt is a link to no file: it is listed, but reading it fails after a.txt was read and renamed
		Path dir = folder("partial", "a.txt");
		Files.createSymbolicLink(dir.resolve("b.txt"), dir.resolve("gone"));
		Object payload = Steps.message("FtpReadTransformer", "start", rest(ftpRead("", ftp, "/partial"))).getPayload();
		assertArrayEquals("a.txt".getBytes(StandardCharsets.UTF_8), (byte[]) ((List<?>) payload).get(0));
		assertTrue(Files.exists(dir.resolve("a.txt.reading")) && Files.isSymbolicLink(dir.resolve("b.txt")));

		dir = folder("partialFtps", "a.txt");
		Files.createSymbolicLink(dir.resolve("b.txt"), dir.resolve("gone"));
		assertThrows(RuntimeException.class, () -> Steps.message("FtpsReadTransformer", "start", rest(ftpRead("", ftps, "/partialFtps"))));
		assertTrue(Files.exists(dir.resolve("a.txt")) && Files.isSymbolicLink(dir.resolve("b.txt")));
	}

	@Test
	void ftpReadTakesAnEmptyFileAndTheFilesAfterIt() throws Throwable {
		for (String step : new String[] {"FtpReadTransformer", "FtpsReadTransformer"}) {
			Path dir = folder("empty" + step, "c.txt");
			Files.write(dir.resolve("b.txt"), new byte[0]);
			List<?> payload = (List<?>) Steps.message(step, "start", rest(ftpRead("", step.startsWith("Ftps") ? ftps : ftp, "/empty" + step))).getPayload();
			assertEquals(0, ((byte[]) payload.get(0)).length);
			assertTrue(Files.exists(dir.resolve("b.txt.reading")) && Files.exists(dir.resolve("c.txt.reading")));
		}
	}

	@Test
	void ftpRefusedLoginGivesNullOverFtpAndFailsOverFtpsAsAMissingFolderDoes() throws Throwable {
		folder("login", "a.txt");
		assertNull(Steps.message("FtpReadTransformer", "start", rest(ftpRead("", ftp, "/login", "password", "wrong"))).getPayload());
		Throwable e = assertThrows(RuntimeException.class,
				() -> Steps.message("FtpsReadTransformer", "start", rest(ftpRead("", ftps, "/login", "password", "wrong"))));
		assertTrue(e.getMessage().contains("Ftps login failed: 530"), e.getMessage());
		e = assertThrows(RuntimeException.class,
				() -> Steps.message("FtpsReadTransformer", "start", rest(ftpRead("", ftps, "/login", "fileReadSubdir", "missing"))));
		assertTrue(e.getMessage().contains("Failed to change working directory to missing"), e.getMessage());
	}

	static String sftp(String password, String path) {
		return "sftp://dee:" + password + "@127.0.0.1:" + sshd.getPort() + path;
	}

	static Object[] sftpRead(String password, String path) {
		return new Object[] {"SftpReadTransformer", "address", sftp(password, path), "pattern", "*.txt", "fileRenameSuffix", "reading",
				"moveFileSuffix", "done", "fileNameEncoding", "UTF-8"};
	}

	@Test
	void sftpStepsReadAndFileAwayInAFlow() throws Exception {
		Path dir = folder("sftp", "a.txt", "b.csv", "old.txt.done");
		flow("SftpFiles", "", sftpRead("secret", "/sftp"), new Object[] {"payload.text"},
				new Object[] {"SftpRenameTransformer", "address", sftp("secret", "/sftp"), "fileRenameBeforeSuffix", "reading", "alreadyReadFolder",
						"old/in", "fileRenameAfterSuffix", "ok", "maxProcessFile", 10});
		assertEquals("a.txt", call("SftpFiles"));
		assertTrue(Files.exists(dir.resolve("old/in/a.txt.ok")) && Files.exists(dir.resolve("b.csv")));
		assertTrue(Files.exists(dir.resolve("alreadyrread/" + today() + "/old.txt.done")));
	}

	@Test
	void sftpRefusedLoginAndMissingFolderFail() {
		Throwable e = assertThrows(RuntimeException.class, () -> Steps.message("SftpReadTransformer", "start",
				rest(sftpRead("wrong", "/"))));
		assertTrue(e.getMessage().contains("Auth fail"), e.getMessage());
		e = assertThrows(RuntimeException.class, () -> Steps.message("SftpReadTransformer", "start",
				rest(sftpRead("secret", "/missing"))));
		assertTrue(e.getMessage().contains("No such file"), e.getMessage());
	}

	static Object[] erp(String formKey) {
		return new Object[] {"HttpSendRequestToERPTransformer", "erpUrl", base, "connectTimeout", 3000, "readTimeout", 3000, "operation", "save",
				"formKey", formKey, "encoding", "UTF-8", "isThrowException", true};
	}

	@Test
	void httpStepsPostToTheServerInAFlow() throws Exception {
		posted.clear();
		flow("HttpSend", "<bean id=\"executor\" class=\"org.springframework.core.task.SimpleAsyncTaskExecutor\"/>\n",
				new Object[] {"[[code: 'A1'], [code: '中文']]"}, erp("Order"),
				new Object[] {"HttpSendRequestToYigoTransformer", "yigoUrl", base, "connectTimeout", 3000, "readTimeout", 3000, "isThrowException", true,
						"isInTransaction", true, "encoding", "UTF-8"},
				new Object[] {"DispatchHttpMutiThreadTransformer", "dispatchService", base + "/collect", "useList", true, "taskExecutor", "ref:executor"},
				new Object[] {"DispatchHttpTransformer", "httpUrl", base + "/echo", "useList", false},
				new Object[] {"payload.join('|')"},
				new Object[] {"HttpSendRequestTransformer", "URL", base + "/echo", "HTTP_METHOD", "POST", "CONTENT_TYPE", "text/plain", "App_key", "k1"});

		String answer = call("HttpSend");
		// the rows came back from the ERP and Yigo servlets and each was posted as XStream XML
		assertTrue(answer.startsWith("POST null App_Key=k1 Authorization=null text/plain; charset=UTF-8\nPOST null"), answer);
		assertTrue(answer.contains("<string>A1</string>") && answer.contains("<string>中文</string>"), answer);
		assertEquals(2, answer.split("\\|POST null").length, answer);
		String first = posted.poll(10, TimeUnit.SECONDS), second = posted.poll(10, TimeUnit.SECONDS);
		assertTrue(first.startsWith("<list>") && (first + second).contains("<string>A1</string>") && (first + second).contains("中文"),
				first + second);
	}

	/** The console's HTTP test tool, which runs HttpSendRequestTransformer with the form's settings. */
	String httpTestTool(String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/interfaceWsAndHttpTestController.do");
		request.addParameter("actionType", "buttonTestHttp");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return (String) JSONUtil.fromJsonToMap(httpTestTool.handleRequest(request, new MockHttpServletResponse())).get("data");
	}

	@Test
	void httpTestToolSendsQueriesAndFormsAndShowsAnErrorStatus() throws Exception {
		String get = httpTestTool("center_http_ipAddress", base + "/echo?a=1&b=2", "http_request_method", "GET", "app_key", "k1");
		assertTrue(get.startsWith("GET a=1&b=2 App_Key=k1 Authorization=null"), get);
		String form = httpTestTool("center_http_ipAddress", base + "/echo", "http_request_method", "POST", "center_http_radio_post_param",
				"application/x-www-form-urlencoded", "httptest_Grid_id", "[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"x y\"}]",
				"center_request_encoding", "UTF-8", "username", "dee", "password", "secret");
		assertEquals("POST null App_Key=null Authorization=Basic ZGVlOnNlY3JldA== application/x-www-form-urlencoded; charset=UTF-8\na=1&b=x+y", form);
		String failed = httpTestTool("center_http_ipAddress", base + "/status/500", "http_request_method", "POST", "center_postContent", "x");
		assertTrue(failed.contains("HTTP 500") && failed.contains("boom"), failed);
	}

	@Test
	void httpStepsFailOnAnErrorStatusOrAFailedReply() {
		Throwable e = assertThrows(RuntimeException.class,
				() -> Steps.message("DispatchHttpTransformer", "a", "httpUrl", base + "/status/500", "useList", false));
		assertTrue(e.getMessage().contains("HTTP 500") && e.getMessage().contains("boom"), e.getMessage());
		e = assertThrows(RuntimeException.class, () -> Steps.message("HttpSendRequestToERPTransformer", "[]", rest(erp("Bad"))));
		assertTrue(e.getMessage().contains("error_code:E1;error_info:bad form"), e.getMessage());
	}

	static final Object[] SOAP = {"DeeWebserviceTransformer", "ws_path", "", "ws_method", "place", "connectTimeout", 3000, "readTimeout", 30000};

	@Test
	void webServiceStepCallsTheEndpointInAFlow() throws Throwable {
		Object[] soapStep = SOAP.clone();
		soapStep[2] = wsdl;
		flow("SoapCall", "", new Object[] {"[payload.customer, [code: 'A1', amount: 3]]"}, soapStep);
		assertEquals("[dee ordered 3 x A1]", call("SoapCall?customer=dee"));

		Throwable e = assertThrows(IllegalArgumentException.class,
				() -> Steps.message("DeeWebserviceTransformer", Collections.singletonList("dee"), rest(soapStep)));
		assertTrue(e.getMessage().contains("请求参数个数为[2]，而实际传入参数个数为[1]"), e.getMessage());
	}

	/** The web service step calling who, with the given user name and password secret. */
	static Object who(String customer, String username, boolean cacheClass) throws Throwable {
		return ((List<?>) Steps.message("DeeWebserviceTransformer", Collections.singletonList(customer), "ws_path", wsdl, "ws_method", "who",
				"connectTimeout", 3000, "readTimeout", 30000, "username", username, "password", "secret", "cacheClass", cacheClass).getPayload()).get(0);
	}

	@Test
	void webServiceStepSendsCredentialsOnlyWithTheCallsThatHaveThem() throws Throwable {
		assertEquals("a as dee", who("a", "dee", false));
		// the next client is built after it on the same thread, without credentials
		assertEquals("b as null", who("b", null, false));
	}

	@Test
	void concurrentWebServiceCallsEachSendTheirOwnCredentials() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Object>> replies = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			String user = "u" + i % 4;
			replies.add(pool.submit(() -> {
				try {
					return who(user, user, true);
				} catch (Throwable e) {
					throw new Exception(e);
				}
			}));
		}
		for (Future<Object> reply : replies) {
			String customer = ((String) reply.get()).split(" ")[0];
			assertEquals(customer + " as " + customer, reply.get());
		}
		pool.shutdown();
	}

	@Test
	void webServiceStepKeepsBinaryDataOfTheReply() throws Throwable {
		byte[] note = {1, 2, 3};
		List<?> reply = (List<?>) Steps.message("DeeWebserviceTransformer", Collections.singletonList(map("code", "A1", "amount", 1, "note", note)),
				"ws_path", wsdl, "ws_method", "copy", "connectTimeout", 3000, "readTimeout", 30000).getPayload();
		assertArrayEquals(note, (byte[]) ((Map<?, ?>) reply.get(0)).get("note"));
	}

	@Test
	void webServiceStepKeepsTheTextsOfARepeatedElementOfTheReply() throws Throwable {
		List<?> reply = (List<?>) Steps.message("DeeWebserviceTransformer",
				Collections.singletonList(map("code", "A1", "amount", 1, "tags", Arrays.asList("red", "big"))), "ws_path", wsdl, "ws_method", "copy",
				"connectTimeout", 3000, "readTimeout", 30000).getPayload();
		assertEquals(Arrays.asList("red", "big"), ((Map<?, ?>) reply.get(0)).get("tags"));
	}

	@Test
	void webServiceStepLeavesThePayloadAndFillsAndReadsBackEveryKindOfProperty() throws Throwable {
		Map<String, Object> order = map("code", "A1", "amount", 1, "ship_to", map("city", "Lyon"));
		Map<?, ?> reply = (Map<?, ?>) ((List<?>) Steps.message("DeeWebserviceTransformer", Collections.singletonList(order), "ws_path", wsdl,
				"ws_method", "copy", "connectTimeout", 3000, "readTimeout", 30000).getPayload()).get(0);
		// an element named other than its property, and an enum constant
		assertEquals("Lyon", ((Map<?, ?>) reply.get("shipTo")).get("city"));
		assertEquals("LARGE", String.valueOf(reply.get("size")));
		assertEquals(map("code", "A1", "amount", 1, "ship_to", map("city", "Lyon")), order);
		// no order in the reply
		assertEquals(Collections.singletonList(null), Steps.message("DeeWebserviceTransformer",
				Collections.singletonList(Collections.unmodifiableMap(map("amount", 1))), "ws_path", wsdl, "ws_method", "copy", "connectTimeout", 3000,
				"readTimeout", 30000).getPayload());
	}

	static final Object[] SAP = {"NewSapMutiStructureTransformer3", "IP", "127.0.0.1", "client", "800", "systemNo", "00", "loginid", "dee", "pwd",
			"secret", "isCommit", true, "functionTemplateName", "Z_ORDER_CREATE", "importParameterParameter", map("I_USER", "user"),
			"exportParameterParameter", Arrays.asList("I_USER"), "outTableNames", Arrays.asList("HEAD.ITEMS"), "outFields",
			map("ITEMS", map("MATNR", "code", "MENGE", "qty")), "inTableNames", Arrays.asList("ITEMS"), "inFields",
			map("ITEMS", Arrays.asList("MATNR", "MENGE"))};

	@Test
	void sapStepFillsAndReadsBackTheStandInsTablesInAFlow() throws Throwable {
		flow("SapCall", "", new Object[] {"[[user: 'dee', ITEMS: [[code: 'A1', qty: 2], [code: 'B2', qty: 5]]]]"}, SAP,
				new Object[] {"[payload[0].I_USER, payload[1].ITEMS.collect { it.MATNR + 'x' + it.MENGE }]"});
		assertEquals("[dee, [A1x2, B2x5]]", call("SapCall"));
		assertTrue(new String(Files.readAllBytes(Paths.get("sap.jcoDestination"))).contains("jco.client.ashost=127.0.0.1"));

		List<Map<String, Object>> twoRows = Arrays.asList(map("user", "a"), map("user", "b"));
		Throwable e = assertThrows(RuntimeException.class,
				() -> Steps.message("NewSapMutiStructureTransformer3", twoRows, rest(SAP)));
		assertTrue(e.getMessage().startsWith("Incoming data more than one line, not as a simple argument!"), e.getMessage());
		// the failed call's stateful session was ended
		assertFalse(JCoContext.isStateful(JCoDestinationManager.getDestination("sap")));
	}

	@Test
	void sapStepFillsTheNestedTablesOfEveryRow() throws Throwable {
		Object[] nested = {"IP", "127.0.0.1", "client", "800", "systemNo", "00", "loginid", "dee", "pwd", "secret", "isCommit", false,
				"functionTemplateName", "Z_ORDER_CREATE", "outTableNames", Arrays.asList("HEAD.ITEMS.PARTS"), "outFields",
				map("PARTS", map("MATNR", "code")), "inTableNames", Arrays.asList("PARTS"), "inFields", map("PARTS", Arrays.asList("MATNR"))};
		List<?> rows = Arrays.asList(map("ITEMS", Arrays.asList(map("PARTS", Arrays.asList(map("code", "A1"))))),
				map("ITEMS", Arrays.asList(map("PARTS", Arrays.asList(map("code", "B2"))))));
		Object result = Steps.message("NewSapMutiStructureTransformer3", rows, nested).getPayload();
		assertEquals("[{PARTS=[{MATNR=A1}, {MATNR=B2}]}]", result.toString());
	}

	@Test
	void sapStepConnectsWithTheSettingsOfEachConfiguration() throws Throwable {
		List<?> row = Collections.singletonList(map("user", "a", "ITEMS", Collections.emptyList()));
		Steps.message("NewSapMutiStructureTransformer3", row, rest(SAP));
		Object[] other = rest(SAP);
		other[7] = "other";
		Steps.message("NewSapMutiStructureTransformer3", row, other);
		String written = "";
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("."), "*.jcoDestination")) {
			for (Path file : files) {
				written += new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
			}
		}
		assertTrue(written.contains("jco.client.user=dee") && written.contains("jco.client.user=other"), written);
	}

	@Test
	void rmiStepsCallAnotherFlowOfTheServer() throws Exception {
		System.clearProperty("ordersSeen");
		flow("Orders", "", new Object[] {"synchronized (System) { System.setProperty('ordersSeen', System.getProperty('ordersSeen', '') + payload + ';') }; 'got ' + payload"});
		flow("RmiCall", "<bean id=\"executor\" class=\"org.springframework.core.task.SimpleAsyncTaskExecutor\"/>\n", new Object[] {"['a', 'b']"},
				new Object[] {"InvokeIntegrationRMITransformer", "requestChannel", "Orders", "useList", false},
				new Object[] {"DispatchVMMutiThreadTransformer", "dispatchService", "Orders", "useList", true, "taskExecutor", "ref:executor"},
				new Object[] {"message.setInboundProperty('got', payload.join(',')); [[type: 'vm'], [type: 'http'], [type: 'x']]"},
				new Object[] {"DispatchWithEditTransformer", "useList", false, "urlDataMap",
						Arrays.asList(map("expression", "#[map-payload:type]", "value", "vm", "vmUrl", "Orders"),
								map("expression", "#[map-payload:type]", "value", "http", "httpUrl", base + "/echo"))},
				new Object[] {"message.setInboundProperty('got', message.getInboundProperty('got') + '|' + payload[0] + '|' + payload[1].startsWith('POST')"
						+ " + '|' + payload[2]); 'tick'"},
				new Object[] {"InvokeIntegrationRMIForTimingTransformer", "requestChannel", "Orders", "jobtype", "job", "timingTaskId", "t7",
						"interfaceName", "RmiCall", "serviceName", "S"},
				new Object[] {"message.getInboundProperty('got') + '|' + payload"});

		String answer = call("RmiCall");
		assertTrue(answer.startsWith("got a,got b|got [type:vm]|true|[type:x]|got " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())),
				answer);
		for (int i = 0; i < 100 && !(System.getProperty("ordersSeen").contains("[got a]") && System.getProperty("ordersSeen").contains("[got b]")); i++) {
			Thread.sleep(100);
		}
		assertTrue(System.getProperty("ordersSeen").contains("[got a];") && System.getProperty("ordersSeen").contains("[got b];"),
				System.getProperty("ordersSeen"));
		Date now = new Date();
		String log = new String(Files.readAllBytes(Paths.get(DeployConstant.LOG_TIMINGTASK_PATH, "job", "t7",
				today(), new SimpleDateFormat("HH").format(now) + ".txt")), StandardCharsets.UTF_8);
		assertTrue(log.contains("\"isSuccess\":true") && log.contains("\"serviceName\":\"S\""), log);

		assertThrows(RuntimeException.class,
				() -> Steps.message("InvokeIntegrationRMITransformer", "a", "requestChannel", "NoFlowHere", "useList", false));
	}
}
