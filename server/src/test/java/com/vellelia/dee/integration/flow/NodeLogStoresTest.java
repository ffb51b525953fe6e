package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.vellelia.dee.integration.channel.interceptor.log.EsLogImpl;
import com.vellelia.dee.integration.channel.interceptor.log.clientfactory.EsClientFactory;
import com.vellelia.dee.integration.openapi.OpenApiManage;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.web.interfaceStatusLog.LogOperate;
import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.BuildContentConstant;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.ProcessCheck;
import com.vellelia.dee.web.util.json.JSONUtil;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbcp2.BasicDataSource;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The node-log stores as a loaded flow writes through them: NodeLogInterceptor on the flow's
 * channels hands each run to the store that the interface's common beans name (rendered from the
 * build's template for the chosen storageType), each on a local server; the console's reader
 * (LogOperate, which picks the store by the system config's storageType) pages the runs and reads
 * their steps back.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class NodeLogStoresTest extends FlowTestSupport {

	@Autowired
	IDeployDataAccess dao;

	@Autowired
	GenerateAndCreateBokeDeeConfig build;

	@Autowired
	WebApplicationContext web;

	/**
	 * Interface "Logged&lt;type&gt;": two steps, its common beans as the build renders them for the
	 * store, run once per payload; the system config then names the same store for the reader.
	 */
	void runs(int storageType, String connectParams, String dataSource, String beans, String... payloads)
			throws Exception {
		String itf = "Logged" + storageType, in = itf + "In", next = itf + "Next";
		deploy(itf, "S", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"" + in + "\"}",
				inbound(in) + channel(in, true, itf, "S", "first") + groovy(in, next, "first", "payload + '-1'")
						+ channel(next, false, itf, "S", "second") + groovy(next, null, "second", "payload + '-2'"),
				"autoRun=true\n");
		Map common = new HashMap(Map.of("actionType", "build_run", "interfaceRecord", true, "storageType", storageType,
				"globalConfig", BuildContentConstant.GLOBAL_CONFIG_PATH, "connectParams", connectParams));
		common.put("dataSource", dataSource);
		write("configs/" + itf + "/common-config.bokedee.xml", FIX.get("header") + "\n" + beans + build.buildXmlSection(
				null, common, "PropertyPlaceholderConfigurer") + FIX.get("footer"));
		icm.loadNewIntegrationContext();
		for (String payload : payloads) {
			assertEquals(payload + "-1-2", send(in, payload));
			Thread.sleep(5); // distinct start times for the paging order
		}
		Map config = new HashMap(dao.getSystemConfigMap() == null ? Map.of() : dao.getSystemConfigMap());
		config.put("storageType", String.valueOf(storageType));
		config.put("connectParams", connectParams);
		config.put("log2DatasouceId", dataSource == null ? "" : dataSource);
		dao.updateSystemConfigMap(config);
	}

	static Object send(String channel, String payload) {
		return ((org.springframework.messaging.Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway." + channel).handleRequestMessage(MessageBuilder.withPayload(
						payload).build())).getPayload();
	}

	/** The build's check that the store holds the status log (else a service's detailed log is switched off). */
	static boolean storeChecked(int storageType, String connectParams) {
		return ProcessCheck.checkLogTableExist(new HashMap(Map.of("storageType", String.valueOf(storageType),
				"connectParams", connectParams)));
	}

	/** One page of the runs of "Logged&lt;type&gt;", by start time, as the detail-log browser asks. */
	static Map page(int storageType, int pageNo, int pageSize) {
		return new HashMap(Map.of("interfaceName", "Logged" + storageType, "serviceName", "S", "start", 0L, "end",
				System.currentTimeMillis() + 60000, "pageNo", pageNo, "pageSize", pageSize, "status", -1,
				"useTimeStampMin", 0, "useTimeStampMax", 600000, "orderByStartTime", 1));
	}

	/** The runs read back through the reader: each one's steps, and the second step's payload. */
	void readBack(int storageType, String... payloads) throws Exception {
		List<Map> rows = (List) LogOperate.getPageMapData(dao, page(storageType, 1, 10)).get("list");
		assertEquals(payloads.length, rows.size(), String.valueOf(rows));
		for (int i = 0; i < payloads.length; i++) {
			List<Map> steps = LogOperate.getAlltransformMsg(dao, (String) rows.get(i).get("id"));
			assertEquals(2, steps.size(), String.valueOf(steps));
			Map second = steps.stream().filter(s -> "second".equals(s.get("transformer_name"))).findFirst().get();
			assertEquals(payloads[i] + "-1", second.get("payload_content"));
		}
	}

	/**
	 * MySQL's SQL of the database store (paging by a row-number variable, "delete a from") on MariaDB,
	 * through the reader, the detail-log store's page and the open API's runtimeLog.
	 */
	@Test
	void databaseStoreOnMariaDb() throws Exception {
		String url = System.getProperty("dee.test.mariadb.url", "jdbc:mysql://127.0.0.1:3306/dee_test");
		String user = System.getProperty("dee.test.mariadb.user", "dee");
		String password = System.getProperty("dee.test.mariadb.password", "dee");
		BasicDataSource ds = new BasicDataSource();
		ds.setUrl(url);
		ds.setUsername(user);
		ds.setPassword(password);
		JdbcTemplate db = new JdbcTemplate(ds);
		db.execute("drop table if exists BOKEDEE_INTERFACE_STATUSLOG, BOKEDEE_INTERFACE_DETLOG");
		try (Connection c = ds.getConnection()) {
			ScriptUtils.executeSqlScript(c, new ClassPathResource("mysql.sql", LogOperate.class));
		}
		Map entry = dao.saveOrUpdatePublicDeploy(new HashMap(Map.of("bigType", "DataSource", "smallType",
				"org.apache.commons.dbcp2.BasicDataSource", "text", "logdb", "url", url, "username", user, "password",
				password, "maxWait", "1000", "initialSize", "1", "maxActive", "4")));
		String id = (String) entry.get("id");
		runs(0, "", id, "<bean id=\"" + id + "\" class=\"org.apache.commons.dbcp2.BasicDataSource\"><property name=\"url\""
				+ " value=\"" + url + "\"/><property name=\"username\" value=\"" + user + "\"/><property name=\"password\""
				+ " value=\"" + password + "\"/></bean>\n", "a", "b", "c");
		readBack(0, "a", "b", "c");

		// the detail-log store's page: its DDL text, a page of runs, a run's steps, delete
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(web).build();
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertFalse(call(mvc, form("actionType", "getLogSql", "type", "0")).contains("result"));
		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			assertTrue(call(mvc, form("actionType", "getLogSql", "type", "0")).contains(
					"BOKEDEE_INTERFACE_DETLOG"));
			String[] runs = { "interfaceId", "Logged0", "serviceId", "S", "startDate", day, "endDate", day, "page", "2",
					"limit", "1", "orderByStartTime", "1", "useTimeStampMin", "0", "useTimeStampMax", "600000",
					"interfacetype", "-1", "actionType", "findServiceAllRunningStatusDetail" };
			Map second = JSONUtil.fromJsonToMap(call(mvc, form(runs)));
			assertEquals(3, second.get("totalCount"));
			List<Map> rows = (List) second.get("list");
			assertEquals(1, rows.size());
			String steps = call(mvc, form("actionType", "getAlltransformMsg", "id", (String) rows.get(0).get("ID"))
					.header("token", "t1"));
			assertTrue(steps.contains("second") && !steps.contains("\"b-1\""), steps);
			assertEquals("b-1", JSONUtil.fromJsonToMap(call(mvc, form("actionType", "checkDetailedData",
					"transformer_name", "second").header("token", "t1"))).get("payload_content"));

			// the open API pages the same runs
			Map config = new HashMap(dao.getSystemConfigMap());
			config.putAll(Map.of("isopenapi", "1", "openapi_appkey", "k1", "openapi_secret", "s3cret"));
			dao.updateSystemConfigMap(config);
			String body = "{\"interfaceName\":\"Logged0\",\"startDate\":\"" + day.replace('/', '-') + "\",\"endDate\":\""
					+ day.replace('/', '-') + "\",\"pageNum\":1,\"keyCondition\":{}}";
			Map logged = (Map) JSONUtil.fromJsonToMap(call(mvc, post("/openApi").param("actionType", "runtimeLog")
					.contentType("application/json").header("App_Key", "k1").header("Sign", OpenApiManage.byte2hex(
							OpenApiManage.encryptMD5("s3cret" + body + "s3cret"))).content(body))).get("data");
			assertEquals(3, logged.get("total"), String.valueOf(logged));
			assertTrue(((List<Map>) logged.get("dataList")).stream().allMatch(m -> m.get("bokedee_log_trace_id") != null));

			runs[runs.length - 1] = "deleteRuntimeDetail";
			assertEquals(3, JSONUtil.fromJsonToMap(call(mvc, form(runs))).get("totalCount"));
		}
		assertEquals(0, db.queryForObject("select count(*) from BOKEDEE_INTERFACE_DETLOG", Integer.class));
		ds.close();
	}

	@Test
	void mongoDbStore() throws Exception {
		MongoServer mongo = new MongoServer(new MemoryBackend());
		try {
			mongo.bind("127.0.0.1", 0);
			String url = "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort();
			assertFalse(storeChecked(1, url));
			runs(1, url, null, "", "a", "b");
			readBack(1, "a", "b");
			assertTrue(storeChecked(1, url));
		} finally {
			mongo.shutdownNow();
		}
	}

	/** A real OpenSearch node (module searchnode), in a JVM of its own on a free port, its data in a temp folder. */
	@Test
	void elasticsearchStore() throws Exception {
		Path home = Files.createTempDirectory("searchnode");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		URL classpath = NodeLogStoresTest.class.getResource("/searchnode/searchnode.classpath");
		String module = "jar".equals(classpath.getProtocol()) ? ((JarURLConnection) classpath.openConnection())
				.getJarFileURL().getPath() : Path.of(classpath.toURI()).getParent().getParent().toString();
		Process node = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx512m",
				"-cp", module + File.pathSeparator + new String(classpath.openStream().readAllBytes(),
						StandardCharsets.UTF_8).trim(), "searchnode.SearchNode", home.toString(), String.valueOf(port))
								.redirectErrorStream(true).redirectOutput(home.resolve("node.log").toFile()).start();
		String url = "http://127.0.0.1:" + port;
		try {
			for (int i = 0; !up(url + "/_cluster/health?wait_for_status=yellow", 200); i++) {
				assertTrue(i < 600 && node.isAlive(), "the node did not start: " + Files.readString(home.resolve("node.log")));
				Thread.sleep(100);
			}
			assertFalse(storeChecked(3, url));
			// the two indices as the console's text makes them (keyword names, which the readers match by term)
			RestClient client = EsClientFactory.createEsClient(url);
			for (String command : new EsLogImpl().getCommandLine().split("\n\n")) {
				String[] line = command.split("\n", 2);
				Request create = new Request("PUT", line[0].substring(4));
				create.setJsonEntity(line[1]);
				client.performRequest(create);
			}
			runs(3, url, null, "", "a", "b");
			client.performRequest(new Request("POST", "/_refresh")); // the node searches what it has refreshed
			readBack(3, "a", "b");
			assertTrue(storeChecked(3, url));
			// the browser's delete (_delete_by_query) of the interface's runs
			assertEquals(2L, LogOperate.deleteLog(dao, page(3, 1, 10)).get("data"));
			client.performRequest(new Request("POST", "/_refresh"));
			client.close();
			readBack(3);
		} finally {
			node.getOutputStream().close(); // the node stops when its input closes
			if (!node.waitFor(30, TimeUnit.SECONDS)) {
				node.destroyForcibly().waitFor();
			}
			org.apache.commons.io.FileUtils.deleteQuietly(home.toFile());
		}
		// the store's server gone: the run is not logged, and the flow still answers
		assertEquals("c-1-2", send("Logged3In", "c"));
	}

	/** A store other than the database one is read only with its connection parameters set. */
	@Test
	void aStoreWithoutConnectParamsIsRefused() {
		Map config = new HashMap(dao.getSystemConfigMap() == null ? Map.of() : dao.getSystemConfigMap());
		config.put("storageType", "1");
		config.put("connectParams", "");
		dao.updateSystemConfigMap(config);
		assertEquals("未设置存储介质连接参数", assertThrows(RuntimeException.class, () -> LogOperate.getPageMapData(dao,
				page(1, 1, 10))).getMessage());
		assertEquals("未设置存储介质连接参数", assertThrows(RuntimeException.class, () -> LogOperate.getAlltransformMsg(dao,
				"x")).getMessage());
	}

	/** Debian's influxd 1.x (installed by .ci/run), started here on free ports in a folder of its own. */
	@Test
	void influxDbStore() throws Exception {
		Path dir = Files.createTempDirectory("influxd");
		int http, rpc;
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			http = a.getLocalPort();
			rpc = b.getLocalPort();
		}
		Path conf = Files.writeString(dir.resolve("influxdb.conf"), "reporting-disabled = true\nbind-address = \"127.0.0.1:"
				+ rpc + "\"\n[meta]\ndir = \"" + dir + "/meta\"\n[data]\ndir = \"" + dir + "/data\"\nwal-dir = \"" + dir
				+ "/wal\"\n[http]\nbind-address = \"127.0.0.1:" + http + "\"\nlog-enabled = false\n");
		Process influxd = new ProcessBuilder("influxd", "-config", conf.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("influxd.log").toFile()).start();
		try {
			String url = "http://127.0.0.1:" + http;
			for (int i = 0; !up(url + "/ping", 204); i++) {
				assertTrue(i < 100 && influxd.isAlive(), "influxd did not start: " + Files.readString(dir.resolve("influxd.log")));
				Thread.sleep(100);
			}
			InfluxDBFactory.connect(url).query(new Query("CREATE DATABASE dee_log"));
			runs(4, url + ";dee;dee;dee_log", null, "", "a", "b");
			readBack(4, "a", "b");
			// the detail-log page's delete of the interface's runs
			assertEquals(2L, LogOperate.deleteLog(dao, page(4, 1, 10)).get("data"));
			readBack(4);
		} finally {
			influxd.destroy();
			influxd.waitFor();
			org.apache.commons.io.FileUtils.deleteQuietly(dir.toFile());
		}
	}

	/** A request to the detail-log store's page. */
	static MockHttpServletRequestBuilder form(String... params) {
		MockHttpServletRequestBuilder request = post("/interfaceLog2DatasourceController.do");
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return request;
	}

	static String call(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	static boolean up(String url, int status) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			return c.getResponseCode() == status;
		} catch (Exception e) {
			return false;
		}
	}
}
