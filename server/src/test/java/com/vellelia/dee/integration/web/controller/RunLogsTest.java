package com.vellelia.dee.integration.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.IntegrationRuntimeInit;
import com.vellelia.dee.integration.channel.interceptor.log.DatabaseLogImpl;
import com.vellelia.dee.integration.channel.interceptor.log.FileSystemLogImpl;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;
import com.vellelia.dee.integration.web.interfaceStatusLog.LogOperate;
import com.vellelia.dee.web.account.LoginManager;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.DigestUtils;
import com.vellelia.dee.integration.timingtask.taskjob.RuntimeExceptionLogIndexManageTaskJob;
import com.vellelia.dee.integration.web.interfaceStatusLog.IndexlogOperator;
import com.vellelia.dee.lucene.LuceneUtils;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

/**
 * The node-log stores written as NodeLogInterceptor writes them, and read back through the log
 * browser (file store) and the detail-log controller (database store, H2 in MySQL mode with the
 * shipped DDL); the open API with its signature; the notice test mail (GreenMail);
 * the monitor counting runs fed back by the flows (file mode); the daily runtime re-index.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@SpringBootTest(classes = DeeAutoConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class RunLogsTest {
	static final File WORK;
	static {
		try {
			WORK = Files.createTempDirectory("nodelog").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		DeeDeployWork.getInstance().setWorkDir(WORK.getPath());
	}

	@MockBean
	IntegrationRuntimeInit runtimeInit;
	@Autowired
	MockMvc mvc;
	@Autowired
	IDeployDataAccess dao;
	@Autowired
	ICoreDataAccess core;
	@Autowired
	ServiceRuntimeInfoManage runtimeInfo;
	@Autowired
	@Qualifier("BokeDee_ServicesHealth_Feedback")
	MessageChannel feedback;
	@Autowired
	RuntimeExceptionLogIndexManageTaskJob reindex;
	@Autowired
	InterfaceLog2DatasourceController log2ds;
	String token;
	String interfaceId, serviceId;

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry settings) throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			int rmiPort = s.getLocalPort();
			settings.add("dee.properties[rmi_port]", () -> rmiPort);
		}
		settings.add("dee.properties[bokedee_workspace_config-root]", WORK::getPath);
	}

	@BeforeEach
	void signInAndAddAnInterface() {
		token = TokenManager.getInstance().add(new LoginManager().findAccount("bokedee",
				System.getProperty(LoginManager.ADMIN_PASSWORD_PROPERTY), dao));
		if (dao.findIntercaceByName(null, "orders") == null) {
			Map itf = new HashMap(Map.of("text", "orders", "autoRun", "false", "responseTime", "600000", "startIndex", ""));
			dao.saveOrUpdateInterface(itf);
			dao.saveOrUpdateServicesByInterfaceName(dao.findAllInterfaceList(), "orders", List.of(new HashMap(Map.of(
					"id", "", "text", "receive", "enable", "true", "recordMpLog", "false"))), core
					.findDefaultMessageProcessors());
		}
		interfaceId = (String) dao.findIntercaceByName(null, "orders").get("id");
		serviceId = (String) ((Map) dao.findAllServiceList(interfaceId).get(0)).get("id");
	}

	String call(String path, String... params) throws Exception {
		MockHttpServletRequestBuilder rb = post("/" + path).header("token", token);
		for (int i = 0; i < params.length; i += 2) {
			rb.param(params[i], params[i + 1]);
		}
		return mvc.perform(rb).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	/** The entries of one run as NodeLogInterceptor builds them: the first carries the ids. */
	List<Map<String, Object>> run(String payload, boolean failed) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		long now = System.currentTimeMillis();
		List<Map<String, Object>> log = new ArrayList<>();
		String[] steps = { "in", "map" };
		for (int i = 0; i < steps.length; i++) {
			Map<String, Object> m = new HashMap<>();
			m.put("Process_DateTime", f.format(new Date(now + i * 250)));
			m.put("id", steps[i]);
			m.put("Transformer_Name", steps[i]);
			m.put("Inbound_Property", Map.of("h", "v"));
			m.put("Payload_Content", i == 0 ? payload : "{\"n\":" + i + "}");
			m.put("Payload_Type", i == 0 ? "java.lang.String" : "java.util.HashMap");
			m.put("serviceName", "receive");
			m.put("interfaceName", "orders");
			m.put("isnormal", failed && i == 1 ? 0 : 1);
			m.put("key0", "order-" + payload);
			log.add(m);
		}
		log.get(0).put("interfaceId", interfaceId);
		log.get(0).put("serviceId", serviceId);
		log.get(0).put("bokedee_debuglog_status", failed ? "1" : "0");
		if (failed) {
			log.get(0).put("interfaceStatus", "false");
		}
		return log;
	}

	@Test
	void fileStoreDebugLogsFoundAndReadInTheLogBrowser() throws Exception {
		FileSystemLogImpl store = new FileSystemLogImpl();
		store.writeLog(run("plain", false));
		System.setProperty("debugLogCompress", "true");
		try {
			store.writeLog(run("packed", true));
		} finally {
			System.clearProperty("debugLogCompress");
		}
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		String LOG = "interfaceLogManagerController.do";
		Map found = JSONUtil.fromJsonToMap(call(LOG, "actionType", "findLog", "interfaceId", interfaceId, "serviceId",
				serviceId, "startDate", today, "endDate", today, "logType", "debugLog", "uuid", "", "content", ""));
		assertEquals(2, ((Number) found.get("total")).intValue());
		for (Map entry : (List<Map>) found.get("logData")) {
			boolean failed = ((Number) entry.get("logStatus")).intValue() == 1;
			List<Map> steps = JSONUtil.fromJson(call(LOG, "actionType", "findDebugLogDetail", "text", JSONUtil.toJson(
					entry)), List.class);
			assertEquals(List.of("in", "map"), List.of(steps.get(0).get("Transformer_Name"), steps.get(1).get(
					"Transformer_Name")));
			assertEquals(failed ? "packed" : "plain", steps.get(0).get("Payload_Content"));
		}

		// the file mode needs an interface or a service; a range over a month is refused
		assertTrue(call(LOG, "actionType", "findLog", "startDate", today, "endDate", today, "logType", "debugLog",
				"uuid", "").contains("文件存储模式接口名与服务名不能为空"));
		assertTrue(call(LOG, "actionType", "findLog", "interfaceId", interfaceId, "startDate", "01/01/2020", "endDate",
				"03/01/2020", "logType", "debugLog", "uuid", "").contains("间隔不能超过一个月"));

		// a run timed to the second only, which the file reader accepts, is indexed with the others
		List<Map<String, Object>> seconds = run("seconds", false);
		seconds.forEach(m -> m.put("Process_DateTime", ((String) m.get("Process_DateTime")).substring(0, 19)));
		store.writeLog(seconds);
		// a plain file beside the day folders is passed over; a file of one run whose content ends with the marker is indexed
		File service = new File(DeployConstant.LOG_DEBUGLOG_PATH + "/orders/receive");
		Files.writeString(service.toPath().resolve("notes.txt"), "x");
		File day = service.listFiles(File::isDirectory)[0];
		Files.writeString(day.toPath().resolve("ended.txt"), JSONUtil.toJson(run("ended", false).get(0)) + "\n===================BokeDee===================");
		List<Map> ended = JSONUtil.fromJson(call(LOG, "actionType", "findDebugLogDetail", "text", JSONUtil.toJson(Map.of("fileName",
				"ended.txt", "interfaceName", "orders", "text", "receive", "date", day.getName()))), List.class);
		assertEquals("ended", ended.get(0).get("Payload_Content"));
		Map added = IndexlogOperator.addLogToLucene(dao);
		assertEquals(1, ((Number) added.get("indexStatus")).intValue(), String.valueOf(added.get("msg")));
		assertEquals(4, ((Number) added.get("count")).intValue());
	}

	String openApi(String action, String body, String key, String sign) throws Exception {
		return mvc.perform(post("/openApi").param("actionType", action).contentType("application/json").header("App_Key",
				key).header("Sign", sign).content(body)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	static String sign(String body) {
		return DigestUtils.md5DigestAsHex(("s3cret" + body + "s3cret").getBytes(StandardCharsets.UTF_8)).toUpperCase();
	}

	@Test
	void openApiSignedCallsAndRefusals() throws Exception {
		String body = JSONUtil.toJson(List.of(Map.of("interfaceId", interfaceId, "interfaceName", "orders")));
		assertEquals("未启用openApi", JSONUtil.fromJsonToMap(openApi("serviceList", body, "k1", sign(body))).get("msg"));
		Map config = new HashMap(dao.getSystemConfigMap() == null ? Map.of() : dao.getSystemConfigMap());
		config.putAll(Map.of("isopenapi", "1", "openapi_appkey", "k1", "openapi_secret", "s3cret"));
		dao.updateSystemConfigMap(config);

		Map listed = JSONUtil.fromJsonToMap(openApi("serviceList", body, "k1", sign(body)));
		assertEquals("S", listed.get("code"));
		Map itf = (Map) ((List) listed.get("dataList")).get(0);
		assertEquals("receive", ((Map) ((List) itf.get("serviceList")).get(0)).get("serviceName"));

		assertEquals("签名不正确", JSONUtil.fromJsonToMap(openApi("serviceList", body, "k1", sign(body + " "))).get("msg"));
		assertEquals("appkey不正确", JSONUtil.fromJsonToMap(openApi("serviceList", body, "k2", sign(body))).get("msg"));
		assertEquals("签名不存在", JSONUtil.fromJsonToMap(mvc.perform(post("/openApi").param("actionType", "serviceList")
				.contentType("application/json").content(body)).andReturn().getResponse().getContentAsString(
						StandardCharsets.UTF_8)).get("msg"));
		String q = "{\"interfaceName\":\"orders\",\"serviceName\":\"../x\"}";
		assertEquals("请检查接口名服务名是否正确", JSONUtil.fromJsonToMap(openApi("interfaceKeyName", q, "k1", sign(q))).get(
				"msg"));
		assertEquals("不支持文件方式查询", JSONUtil.fromJsonToMap(openApi("errorLog", "{}", "k1", sign("{}"))).get("msg"));
		assertEquals("E", JSONUtil.fromJsonToMap(openApi("nothing", "{}", "k1", sign("{}"))).get("code"));
	}

	@Test
	void noticeTestSendMailsThroughSmtp() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			smtp.setUser("dee@localhost", "u", "p");
			List params = new ArrayList();
			Map.of("host", "127.0.0.1", "port", smtp.getSmtp().getPort(), "username", "u", "password", "p",
					"mail_subject", "DEE", "mail_from", "dee@localhost", "mail_to", "ops@localhost", "mail_cc", "",
					"mail_encryption", "0").forEach((k, v) -> params.add(Map.of("name", k, "value", v)));
			String ok = call("interfaceNoticeController.do", "actionType", "testSend", "data", JSONUtil.toJson(Map.of(
					"notice_type_implclass", "com.vellelia.dee.integration.notice.EmailNoticeTypeImpl",
					"notice_parameters", params)));
			assertEquals("success", JSONUtil.fromJsonToMap(ok).get("result"));
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("DEE", got[0].getSubject());
			assertEquals("测试发送", got[0].getContent().toString().trim());

			String refused = call("interfaceNoticeController.do", "actionType", "testSend", "data", JSONUtil.toJson(Map
					.of("notice_type_implclass", "java.lang.Object", "notice_parameters", params)));
			assertEquals("fail", JSONUtil.fromJsonToMap(refused).get("result"));
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}

	@Test
	void monitorCountsRunsAndRaisesTimeoutWarnings() throws Exception {
		// in the hour after midnight the merge gives today's counts as 0, by design
		assumeTrue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != 0);
		String MON = "interfaceRunInfoController.do";
		assertEquals("fail", JSONUtil.fromJsonToMap(call(MON, "actionType", "findInterfaceStatus")).get("c"));
		call("interfaceInfoSaveController.do", "actionType", "saveProcessor", "interfaceId", interfaceId, "serviceId",
				serviceId, "flowMode", "正常流程", "bigType", "inbound", "smallType", "VM", "text", "vm", "enable",
				"true", "isRef", "false");
		runtimeInfo.saveServiceInfo("orders");
		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			assertEquals("success", JSONUtil.fromJsonToMap(call(MON, "actionType", "saveWarningConfig", "data", JSONUtil
					.toJson(List.of(Map.of("interfaceName", "orders", "serviceName", "receive", "warningType",
							"TimeOutOfSetting", "warningValue", 100))))).get("c"));
			assertEquals(1, ((List) JSONUtil.fromJsonToMap(call(MON, "actionType", "findWarningConfig")).get("data"))
					.size());
			long now = System.currentTimeMillis();
			for (long cost : new long[] { 50, 500 }) {
				feedback.send(MessageBuilder.withPayload(new HashMap(Map.of("interfaceName", "orders", "serviceName",
						"receive", "costTime", cost, "startTime", now, "endTime", now + cost, "invokeStatue", cost > 100
								? "false" : "true"))).build());
			}
			List<Map> status = (List) JSONUtil.fromJsonToMap(call(MON, "actionType", "findInterfaceStatus")).get("data");
			Map receive = status.stream().filter(m -> "receive".equals(m.get("serviceName"))).findFirst().get();
			assertEquals(2, ((Number) receive.get("todayExecuteCount")).intValue());
			assertEquals(1, ((Number) receive.get("todayExceptionCount")).intValue());
			List<Map> warnings = (List) JSONUtil.fromJsonToMap(call(MON, "actionType", "findInterfaceWarningInfo",
					"days", "1")).get("data");
			assertEquals(1, warnings.size());
			assertEquals("超时执行", warnings.get(0).get("warningtype"));
			assertEquals(".500", warnings.get(0).get("costtime"));
		}
	}

	@Test
	void dailyReindexDropsRuntimeIndexEntriesOlderThanAMonth() throws Exception {
		String old = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 40L * 86400000));
		LuceneUtils index = new LuceneUtils(DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH);
		index.beginWriter();
		IndexlogOperator.addIndexFromRuntimeLog(index, List.of(new HashMap(Map.of("interfaceName", "orders", "text",
				"receive", "date", old, "time", "10000", "fileName", "old.txt", "payloadStr", "p"))));
		index.closeWriter();
		reindex.run();
		index.beginReader();
		try {
			assertEquals(0, index.accurateSearch("date", old, new String[] { "fileName" }).size());
		} finally {
			index.closeReader();
		}
	}

	@Test
	void databaseStoreWrittenReadAndDeleted() throws Exception {
		String url = "jdbc:h2:mem:nodelog;MODE=MySQL;DB_CLOSE_DELAY=-1";
		BasicDataSource ds = new BasicDataSource();
		ds.setUrl(url);
		ds.setUsername("sa");
		try (var con = ds.getConnection()) {
			ScriptUtils.executeSqlScript(con, new EncodedResource(new ClassPathResource("mysql.sql", LogOperate.class)));
		}
		Map entry = dao.saveOrUpdatePublicDeploy(new HashMap(Map.of("bigType", "DataSource", "smallType",
				"org.apache.commons.dbcp2.BasicDataSource", "text", "logdb", "url", url, "username", "sa", "password",
				"", "maxWait", "1000", "initialSize", "1", "maxActive", "4")));
		Map config = new HashMap(dao.getSystemConfigMap() == null ? Map.of() : dao.getSystemConfigMap());
		config.put("storageType", "0");
		config.put("log2DatasouceId", entry.get("id"));
		dao.updateSystemConfigMap(config);

		DatabaseLogImpl store = new DatabaseLogImpl();
		store.setDataSource(ds);
		PropertiesObject po = new PropertiesObject();
		PropertiesObjectUtils.setCurrentPropertiesObject(po);
		po.setPropertie("bokedee_log_trace_id", "trace-1");
		store.writeLog(run("first", true));
		JdbcTemplate jdbc = new JdbcTemplate(ds);
		Map row = jdbc.queryForMap("select * from BOKEDEE_INTERFACE_STATUSLOG");
		assertEquals(0, ((Number) row.get("STATUS")).intValue());
		assertEquals(250L, ((Number) row.get("USETIMESTAMP")).longValue());
		assertEquals("order-first", row.get("KEY0"));
		assertEquals("trace-1", row.get("TRACEID"));

		String DET = "interfaceLog2DatasourceController.do";
		assertNotEquals("success", call(DET, "actionType", "getLogDatasouceId"));
		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			assertEquals(entry.get("id"), JSONUtil.fromJsonToMap(call(DET, "actionType", "getLogDatasouceId")).get(
					"data"));
			Map steps = JSONUtil.fromJsonToMap(call(DET, "actionType", "getAlltransformMsg", "id", (String) row.get(
					"ID")));
			List<Map> data = (List) steps.get("data");
			assertEquals(2, data.size());
			assertEquals("双击查看", data.get(0).get("payload_content"));
			assertTrue(String.valueOf(data.get(0).get("inbound_property")).contains("\"h\""));
			Map detail = JSONUtil.fromJsonToMap(call(DET, "actionType", "checkDetailedData", "transformer_name", "in"));
			assertEquals("first", detail.get("payload_content"));
			// a signed-out token's payloads go when the next list is cached
			String out = token;
			TokenManager.getInstance().del(out);
			signInAndAddAnInterface();
			call(DET, "actionType", "getAlltransformMsg", "id", (String) row.get("ID"));
			assertFalse(((Map) ReflectionTestUtils.getField(log2ds, "concurrentHashMap")).containsKey(out));

			String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
			Map deleted = JSONUtil.fromJsonToMap(call(DET, "actionType", "deleteRuntimeDetail", "interfaceId",
					interfaceId, "serviceId", serviceId, "startDate", today, "endDate", today, "useTimeStampMin", "0",
					"useTimeStampMax", "100000", "interfacetype", "-1"));
			assertEquals(1, ((Number) deleted.get("totalCount")).intValue());
			assertEquals(0, jdbc.queryForObject("select count(*) from BOKEDEE_INTERFACE_DETLOG", Integer.class));
			assertFalse(data.isEmpty());
		}
	}
}
