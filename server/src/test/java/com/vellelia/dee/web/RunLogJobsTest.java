package com.vellelia.dee.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.IntegrationRuntimeInit;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.monitor.util.ServiceStatusCheckUtils;
import com.vellelia.dee.integration.timingtask.TimingTaskContextManage;
import com.vellelia.dee.integration.timingtask.taskjob.NoticeTaskJob;
import com.vellelia.dee.integration.timingtask.taskjob.ServiceInvokeInfoRsetTaskJob;
import com.vellelia.dee.integration.timingtask.taskjob.ServiceStatusCheck;
import com.vellelia.dee.integration.timingtask.taskjob.StoreRuntimeExceptionLogTaskjob;
import com.vellelia.dee.integration.timingtask.taskjob.StoreWarningInfoTaskJob;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.messaging.MessageChannel;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.DigestUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * What the server does with the runs of a console-built flow (HTTP in, a Groovy step that fails
 * until "orders.open" is set): the failed run's saved payload sent through its flow again
 * (Retry.do), the search over the logs (interfaceIndexController.do), the log browser, the
 * 5-minute checks and counters, the 30-second exceeding-times timer, the notices mailed by NoticeTaskJob (GreenMail), each in file
 * mode and in database mode, and the open API on that flow. The logs lie under their own root
 * (bokedee_common_config-logroot).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@SpringBootTest(classes = DeeAutoConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class RunLogJobsTest {
	static final File LOGS;
	static {
		try {
			LOGS = Files.createTempDirectory("logroot").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// as the start sets it from the setting, before the workspace is laid out
		DeeDeployWork.getInstance().setLogsDir(LOGS.getPath());
	}
	static final File WORK = ConfigBuildTest.WORK;

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry settings) {
		settings.add("dee.properties[rmi_port]", () -> ConfigBuildTest.RMI_PORT);
		settings.add("dee.properties[bokedee_workspace_config-root]", WORK::getPath);
		settings.add("dee.properties[bokedee_common_config-logroot]", LOGS::getPath);
	}

	@MockBean
	IntegrationRuntimeInit start;
	@Autowired
	MockMvc mvc;
	@Autowired
	IDeployDataAccess dao;
	@Autowired
	ICoreDataAccess core;
	@Autowired
	IntegrationContextManage contexts;
	@Autowired
	NoticeTaskJob notices;
	@Autowired
	StoreWarningInfoTaskJob storeWarnings;
	@Autowired
	ServiceRuntimeInfoManage runtimeInfo;
	@Autowired
	ServiceStatusCheck statusCheck;
	@Autowired
	ServiceInvokeInfoRsetTaskJob counters;
	@Autowired
	StoreRuntimeExceptionLogTaskjob storeFailedRuns;
	@Autowired
	@Qualifier("BokeDee_ServicesHealth_Feedback")
	MessageChannel feedback;
	@Autowired
	com.vellelia.dee.web.controller.InterfaceInfoSaveController saveController;
	@LocalServerPort
	int port;
	@Autowired
	ApplicationContext context;

	/** the console's helpers, on this server */
	final ConfigBuildTest console = new ConfigBuildTest();
	static Map<String, String> ids;

	@BeforeEach
	void ordersBuiltAndLoaded() throws Exception {
		console.mvc = mvc;
		console.dao = dao;
		console.core = core;
		console.port = port;
		if (ids == null) {
			ids = console.ordersInterface("orders", "if (System.getProperty('orders.open') == null) "
					+ "throw new RuntimeException('closed ' + payload.no)\n'got ' + payload.no", "false");
			// as the console's save of the services goes on: the error log under interface and service
			saveController.updateLogLocation(ids.get("interface"));
			// the inbound's channel: "orders"
			String in = (String) ((Map) dao.findMessageProcessorList(ids.get("interface"), ids.get("service"), "normal")
					.get(0)).get("id");
			assertEquals("success", console.grid(ids.get("interface"), ids.get("service"), in, Map.of("host",
					"127.0.0.1", "port", "8080", "request_channel", "orders")));
			assertEquals("生成配置文件成功<br>", console.build(ids.get("interface"), "orders", "build_debug"));
			contexts.setConfigFileRoot(com.vellelia.dee.web.deploy.constant.DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
			contexts.setFileExt("xml");
			contexts.loadNewIntegrationContext();
		}
	}

	/** A failed run: the runtime log file the exception flow wrote. */
	File failedRun(String no) throws Exception {
		System.clearProperty("orders.open");
		File saved = new File(console.http("orders", "no=" + no));
		assertTrue(saved.isFile(), saved.getPath());
		assertTrue(saved.getPath().startsWith(LOGS.getPath()), saved.getPath());
		return saved;
	}

	Map retry(File saved) throws Exception {
		String answer = console.console("Retry.do", "actionType", "servicesRetry", "interfaceName", "orders", "text",
				"receive", "date", saved.getParentFile().getName(), "fileName", saved.getName());
		return JSONUtil.fromJsonToMap(JSONUtil.fromJson(answer, String.class));
	}

	@Test
	void retrySendsTheSavedPayloadThroughItsFlowAgain() throws Exception {
		File saved = failedRun("R1");
		Map still = retry(saved);
		assertEquals(0, ((Number) still.get("retrySuccess")).intValue());
		assertEquals(1, ((Number) still.get("retryFrequency")).intValue());
		assertTrue(String.valueOf(still.get("retryResult")).contains("closed R1"), String.valueOf(still));

		System.setProperty("orders.open", "1");
		try {
			Map done = retry(saved);
			assertEquals(1, ((Number) done.get("retrySuccess")).intValue());
			assertEquals(2, ((Number) done.get("retryFrequency")).intValue());
			assertEquals("got R1", done.get("retryResult"));
			assertEquals("bokedee", done.get("retryPerson"));
		} finally {
			System.clearProperty("orders.open");
		}
	}

	@Test
	void runLogsAreIndexedSearchedAndDeleted() throws Exception {
		System.setProperty("orders.open", "1");
		assertEquals("got S7", console.http("orders", "no=S7"));
		failedRun("F7");
		String IDX = "interfaceIndexController.do";
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String[] search = { "actionType", "findServiceAllRunningStatusDetail", "interfaceId", ids.get("interface"),
				"serviceId", ids.get("service"), "startDate", today, "endDate", today, "startTime", "00:00:00",
				"endTime", "23:59:59", "content", "S7", "interfacetype", "-1" };
		assertFalse(console.console(IDX, search).contains("totalCount"));
		try (MockedStatic<LicInfoVerify> lic = ConfigBuildTest.behindTheLicenceCheck()) {
			Map added = JSONUtil.fromJsonToMap(console.console(IDX, "actionType", "addIndex"));
			assertEquals(1, ((Number) added.get("indexStatus")).intValue());

			// the next pass (as LuceneLogAddStatefulJob's) adds no copy of the run
			console.console(IDX, "actionType", "addIndex");
			Map found = JSONUtil.fromJsonToMap(console.console(IDX, search));
			assertEquals(1, ((Number) found.get("totalCount")).intValue(), String.valueOf(found));
			Map run = (Map) ((List) found.get("list")).get(0);
			search[1] = "loadMoreRunningStatusDetail";
			Map more = JSONUtil.fromJsonToMap(console.console(IDX, Stream.concat(Arrays.stream(search), Stream.of(
					"current", "0", "pageSize", "10")).toArray(String[]::new)));
			assertEquals(run.get("logid"), ((Map) ((List) more.get("list")).get(0)).get("logid"));
			// pages of one run each: the second page holds the next run only
			String[] every = search.clone();
			every[15] = "";
			List first = (List) JSONUtil.fromJsonToMap(console.console(IDX, Stream.concat(Arrays.stream(every), Stream.of(
					"current", "0", "pageSize", "1")).toArray(String[]::new))).get("list");
			List second = (List) JSONUtil.fromJsonToMap(console.console(IDX, Stream.concat(Arrays.stream(every), Stream.of(
					"current", "1", "pageSize", "1")).toArray(String[]::new))).get("list");
			assertEquals(1, second.size(), String.valueOf(second));
			assertFalse(((Map) first.get(0)).get("logid").equals(((Map) second.get(0)).get("logid")));
			search[1] = "findServiceAllRunningStatusDetail";
			Map steps = JSONUtil.fromJsonToMap(console.console(IDX, "actionType", "getAlltransformMsg", "source",
					"file", "id", (String) run.get("logid"), "interfacename", "orders", "servicename", "receive",
					"starttimedate", (String) run.get("starttimedate")));
			assertEquals("got S7", ((Map) ((List) steps.get("data")).get(((List) steps.get("data")).size() - 1)).get(
					"payload_content"));

			console.console(IDX, "actionType", "deleteIndex", "interfaceId", ids.get("interface"), "serviceId", ids
					.get("service"), "startDate", today, "endDate", today);
			assertEquals(0, ((Number) JSONUtil.fromJsonToMap(console.console(IDX, search)).get("totalCount"))
					.intValue());

			String day = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
			for (int pass = 0; pass < 2; pass++) { // a second fetch adds no copy
				String fetched = console.console(IDX, "actionType", "fetchRuntimeLog", "interfaceId", ids.get(
						"interface"), "serviceId", ids.get("service"), "startDate", day, "endDate", day);
				assertTrue(fetched.startsWith("成功添加["), fetched);
			}
			List<Map> failed = JSONUtil.fromJson(console.console(IDX, "actionType", "getRuntimeLog", "content", "F7"),
					List.class);
			assertEquals(1, failed.size(), String.valueOf(failed));
			assertEquals("receive", failed.get(0).get("text"));
		} finally {
			System.clearProperty("orders.open");
		}
	}

	@Test
	void logBrowserCountsFindsReadsAndDeletesFailedRuns() throws Exception {
		File saved = failedRun("K9");
		String LOG = "interfaceLogManagerController.do";
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		List<Map> errors = JSONUtil.fromJson(console.console(LOG, "actionType", "findIdxErrLog", "days", "1"),
				List.class);
		Map counted = errors.stream().filter(m -> "orders".equals(m.get("interfaceName"))).findFirst().get();
		assertEquals(ids.get("service"), counted.get("serviceId"));
		assertTrue(String.valueOf(counted.get("errors")).matches(".*>[1-9][0-9]*<.*"), String.valueOf(counted));

		String[] find = { "actionType", "findLog", "interfaceId", ids.get("interface"), "serviceId", ids.get("service"),
				"startDate", today, "endDate", today, "logType", "runtimeLog", "uuid", "", "pageNum", "1", "content", "" };
		Map all = JSONUtil.fromJsonToMap(console.console(LOG, find));
		assertTrue(((Number) all.get("total")).intValue() >= 1);
		// a keyword searches the saved payloads through today's runtime index
		find[find.length - 1] = "K9";
		Map hit = JSONUtil.fromJsonToMap(console.console(LOG, find));
		assertEquals(1, ((Number) hit.get("total")).intValue(), String.valueOf(hit));
		Map run = (Map) ((List) hit.get("logData")).get(0);
		assertEquals(saved.getName(), run.get("fileName"));
		assertTrue(String.valueOf(run.get("errorMsg")).contains("closed K9"));
		assertTrue(console.console(LOG, "actionType", "findLogContent", "logType", "runtimeLog", "interfaceName",
				"orders", "text", JSONUtil.toJson(run)).contains("K9"));

		assertEquals("0", console.console(LOG, "actionType", "keywordJudge"));
		assertEquals("success", console.console(LOG, "actionType", "deleteLog", "logType", "runtimeLog",
				"interfaceName", "orders", "text", JSONUtil.toJson(List.of(run))));
		assertFalse(saved.exists());
		assertEquals(0, ((Number) JSONUtil.fromJsonToMap(console.console(LOG, find)).get("total")).intValue());
	}

	@Test
	void timingTaskLogsListedReadAndDeletedInsideTheirFolderOnly() throws Exception {
		dao.systemTimingTaskLogRecord(new HashMap(Map.of("jobtype", "LogDeleteStatefulJob", "timingTaskId", "t1", "msg",
				"7 files deleted", "isSuccess", true)));
		String LOG = "interfaceLogManagerController.do";
		List<Map> files = JSONUtil.fromJson(console.console(LOG, "actionType", "findtimingLogs", "data", JSONUtil.toJson(
				Map.of("timingTask", "LogDeleteStatefulJob", "TaskName", "t1", "startdate", new SimpleDateFormat(
						"MM/dd/yyyy").format(new Date())))), List.class);
		assertEquals(1, files.size());
		String dir = (String) files.get(0).get("timingTaskId");
		List<Map> runs = JSONUtil.fromJson(console.console(LOG, "actionType", "findtimingLog", "data", dir + "/" + files
				.get(0).get("taskName")), List.class);
		assertEquals("7 files deleted", runs.get(0).get("msg"));

		Files.writeString(new File(LOGS, "other.txt").toPath(), "{\"msg\":\"other\"}");
		String outside = dir + "/../../../../../other.txt";
		assertTrue(new File(outside).getCanonicalFile().isFile());
		assertEquals("", console.console(LOG, "actionType", "findtimingLog", "data", outside));
		assertEquals("fail", console.console(LOG, "actionType", "deleteTimingTaskLog", "logPath", JSONUtil.toJson(List
				.of(WORK.getPath()))));
		assertTrue(WORK.isDirectory());
		assertEquals("success", console.console(LOG, "actionType", "deleteTimingTaskLog", "logPath", JSONUtil.toJson(
				List.of(dir))));
		assertFalse(new File(dir).exists());
	}

	/** The 5-minute checks on the running flow: the probe, the restart after failed probes, the saved counters. */
	@Test
	void serviceChecksRestartAFailingInterfaceAndCountersAreSaved() throws Exception {
		runtimeInfo.saveServiceInfo("orders");
		Map receive = (Map) runtimeInfo.getServiceInfo().get("orders").get("receive");
		System.setProperty("orders.open", "1");
		try {
			assertEquals("got C1", console.http("orders", "no=C1"));
		} finally {
			System.clearProperty("orders.open");
		}
		for (int i = 0; i < 50 && ((Number) receive.get("todaySuccessCount")).intValue() + ((Number) receive.get(
				"todayExceptionCount")).intValue() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, ((Number) receive.get("todaySuccessCount")).intValue());
		Map saved = ServiceStatusCheckUtils.getServiceStatusFromFile();
		long before = saved.get("orders") == null ? 0 : ((Number) ((Map) ((Map) saved.get("orders")).get("receive"))
				.get("executeCount")).longValue();
		counters.run();
		assertEquals(0, ((Number) receive.get("todayExecuteCount")).intValue());
		Map after = (Map) ((Map) ServiceStatusCheckUtils.getServiceStatusFromFile().get("orders")).get("receive");
		assertEquals(before + 1, ((Number) after.get("executeCount")).longValue());

		// the service answers the probe over RMI
		receive.put("checkCount", 2);
		statusCheck.run();
		assertEquals(true, receive.get("isNormal"));
		assertEquals(0, receive.get("checkCount"));
		// the fourth failed probe in a row restarts the interface: its service record starts anew
		receive.put("requestChannel", "nowhere");
		receive.put("checkCount", 2);
		statusCheck.run();
		assertEquals(3, receive.get("checkCount"));
		assertTrue(runtimeInfo.getServiceInfo().get("orders").get("receive") == receive);
		statusCheck.run();
		Map restarted = (Map) runtimeInfo.getServiceInfo().get("orders").get("receive");
		assertTrue(restarted != receive);
		assertEquals("orders", restarted.get("requestChannel"));
		assertTrue(contexts.getFolderContextMap().get("orders").isRunning());
	}

	/**
	 * The 30-second timer the start sets up after the licence check: a service run more often in a
	 * cycle (a minute) than the warning value set through the monitor is warned of at the cycle's end.
	 */
	@Test
	void exceedingTimesTimerWarnsOfAServiceRunMoreOftenThanSet() throws Exception {
		String MON = "interfaceRunInfoController.do";
		String config = JSONUtil.toJson(List.of(Map.of("interfaceName", "orders", "serviceName", "receive",
				"warningType", "ExceedingTimes", "warningValue", 2, "cycleTime", 2)));
		assertEquals("fail", JSONUtil.fromJsonToMap(console.console(MON, "actionType", "saveWarningConfig", "data",
				config)).get("c"));
		try (MockedStatic<LicInfoVerify> lic = ConfigBuildTest.behindTheLicenceCheck()) {
			assertEquals("success", JSONUtil.fromJsonToMap(console.console(MON, "actionType", "saveWarningConfig",
					"data", config)).get("c"));
			runtimeInfo.saveServiceInfo("orders");
			// what the start runs after the licence check, on the context's runner wired as its own
			context.getAutowireCapableBeanFactory().autowireBean(start);
			ReflectionTestUtils.invokeMethod(start, "setupExceedingTimesCheck");
			Map counted = runtimeInfo.getWarningConfig().get("ordersreceiveExceedingTimes");
			for (int i = 0; i < 50 && counted.get("ExceedingTimesCount") == null; i++) {
				Thread.sleep(100);
			}
			System.setProperty("orders.open", "1");
			for (int i = 0; i < 3; i++) {
				assertEquals("got X" + i, console.http("orders", "no=X" + i));
			}
			// the cycle closes a minute after the first tick, seen by the tick after that
			List<Map> warned = List.of();
			for (int i = 0; i < 100 && warned.isEmpty(); i++) {
				Thread.sleep(1000);
				warned = ((List<Map>) JSONUtil.fromJsonToMap(console.console(MON, "actionType",
						"findInterfaceWarningInfo", "days", "1")).get("data")).stream().filter(w -> "超次执行".equals(w
								.get("warningtype")) && Integer.valueOf(2).equals(w.get("warningvalue"))).collect(
										Collectors.toList());
			}
			assertEquals(1, warned.size(), String.valueOf(warned));
			assertEquals("orders", warned.get(0).get("interfacename"));
			assertEquals("receive", warned.get(0).get("servicename"));
			assertEquals("每分钟", warned.get(0).get("cycletime"));
			assertEquals(3, ((Number) warned.get(0).get("lastcount")).intValue());
		} finally {
			System.clearProperty("orders.open");
			try (MockedStatic<LicInfoVerify> lic = ConfigBuildTest.behindTheLicenceCheck()) {
				console.console(MON, "actionType", "saveWarningConfig", "data", "[]");
			}
		}
	}

	/**
	 * Database mode (a global data source with the shipped dump DDL, on the MariaDB of .ci/run): the
	 * failed runs move from their files into BOKEDEE_RUNTIMEEXCEPTIONLOG, are listed and retried from
	 * there through Retry.do and the open API, and the run counters are saved to their table.
	 */
	@Test
	void databaseModeStoresFailedRunsRetriesThemAndSavesCounters() throws Exception {
		String url = System.getProperty("dee.test.mariadb.url", "jdbc:mysql://127.0.0.1:3306/dee_test");
		String user = System.getProperty("dee.test.mariadb.user", "dee");
		String password = System.getProperty("dee.test.mariadb.password", "dee");
		DriverManagerDataSource db = new DriverManagerDataSource(url, user, password);
		new JdbcTemplate(db).execute("drop table if exists BOKEDEE_RUNTIMEEXCEPTIONLOG, BOKEDEE_SERVICESEXECUTERECORD, "
				+ "BOKEDEE_WARNING_INFO, BOKEDEE_TASK_LOCK, BOKEDEE_TASK_TIME");
		try (Connection c = db.getConnection()) {
			ScriptUtils.executeSqlScript(c, new ClassPathResource("dump_mysql.sql", TimingTaskContextManage.class));
		}
		JdbcTemplate jdbc = new JdbcTemplate(db);
		Map ds = dao.saveOrUpdatePublicDeploy(new HashMap(Map.of("bigType", "DataSource", "smallType",
				"org.apache.commons.dbcp2.BasicDataSource", "text", "dump", "url", url, "username", user, "password", password,
				"maxWait", "1000", "initialSize", "1", "maxActive", "4")));
		Map config = new HashMap(dao.getSystemConfigMap() == null ? Map.of() : dao.getSystemConfigMap());
		Map fileMode = new HashMap(config);
		config.putAll(Map.of("globalDataSourceId", ds.get("id"), "isopenapi", "1", "openapi_appkey", "k1",
				"openapi_secret", "s3cret"));
		dao.updateSystemConfigMap(config);
		try {
			// the counts the file mode kept go into the table with the new ones
			Map kept = (Map) ServiceStatusCheckUtils.getServiceStatusFromFile().get("orders");
			long before = kept == null ? 0 : ((Number) ((Map) kept.get("receive")).get("executeCount")).longValue();
			runtimeInfo.saveServiceInfo("orders");
			((AtomicLong) ((Map) runtimeInfo.getServiceInfo().get("orders").get("receive")).get("todayExecuteCount"))
					.set(5);
			counters.run();
			assertEquals(before + 5, ((Number) jdbc.queryForObject("select EXECUTECOUNT from BOKEDEE_SERVICESEXECUTERECORD "
					+ "where INTERFACENAME = 'orders' and SERVICENAME = 'receive'", Long.class)).longValue());

			File d1 = failedRun("D1"), d2 = failedRun("D2");
			storeFailedRuns.run();
			assertFalse(d1.exists() || d2.exists());
			Map row = jdbc.queryForMap("select * from BOKEDEE_RUNTIMEEXCEPTIONLOG where FILENAME = ?", d1.getName());
			assertEquals("receive", row.get("SERVICENAME"));
			assertTrue(new String((byte[]) row.get("ERRORMSG"), "UTF-8").contains("closed D1"));

			System.setProperty("orders.open", "1");
			Map retried = JSONUtil.fromJsonToMap(JSONUtil.fromJson(console.console("Retry.do", "actionType",
					"servicesRetry", "interfaceName", "orders", "text", "receive", "bokedee_log_trace_id", (String) row
							.get("BOKEDEE_LOG_TRACE_ID")), String.class));
			assertEquals("got D1", retried.get("retryResult"));
			row = jdbc.queryForMap("select * from BOKEDEE_RUNTIMEEXCEPTIONLOG where FILENAME = ?", d1.getName());
			assertEquals(1, ((Number) row.get("RETRYSUCCESS")).intValue());
			assertEquals(1, ((Number) row.get("RETRYFREQUENCY")).intValue());
			assertEquals("bokedee", row.get("RETRYPERSON"));

			String trace = jdbc.queryForObject("select BOKEDEE_LOG_TRACE_ID from BOKEDEE_RUNTIMEEXCEPTIONLOG where "
					+ "FILENAME = ?", String.class, d2.getName());
			for (String expected : new String[] { "got D2", "已重试" }) {
				String answer = openApi("serviceRetry", "{\"bokedee_log_trace_id\":\"" + trace + "\"}");
				assertTrue(answer.contains(expected), answer);
			}
			// the open API lists the day's failed runs with their retry results
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			String errors = openApi("errorLog", "{\"startDate\":\"" + day + "\",\"endDate\":\"" + day
					+ "\",\"pageNum\":1,\"keyCondition\":{}}");
			assertTrue(errors.contains("\"code\":\"S\"") && errors.contains("got D1") && errors.contains("closed D2"), errors);
			// the log browser reads the failed runs from the table
			String LOG = "interfaceLogManagerController.do";
			assertEquals("1", console.console(LOG, "actionType", "keywordJudge"));
			List<Map> counted = JSONUtil.fromJson(console.console(LOG, "actionType", "findIdxErrLog", "days", "1"),
					List.class);
			assertTrue(counted.stream().anyMatch(m -> ids.get("service").equals(m.get("serviceId"))), String.valueOf(
					counted));
			String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
			String[] find = { "actionType", "findLog", "interfaceId", ids.get("interface"), "serviceId", ids.get(
					"service"), "startDate", today, "endDate", today, "logType", "runtimeLog", "uuid", "", "content", "" };
			List<Map> listed = (List) JSONUtil.fromJsonToMap(console.console(LOG, find)).get("logData");
			Map first = listed.stream().filter(m -> d1.getName().equals(m.get("fileName"))).findFirst().get();
			assertEquals("got D1", first.get("retryResult"));
			assertEquals("success", console.console(LOG, "actionType", "deleteLog", "logType", "runtimeLog", "text",
					JSONUtil.toJson(List.of(first))));
			assertEquals(0, jdbc.queryForObject("select count(*) from BOKEDEE_RUNTIMEEXCEPTIONLOG where FILENAME = ?",
					Integer.class, d1.getName()));

			// the interfaces listed, stopped and started again through the open API
			String orders = "[{\"interfaceName\":\"orders\",\"action\":\"stop\"}]";
			assertTrue(openApi("interfaceStatusChange", orders).contains("成功"));
			assertFalse(contexts.getFolderContextMap().get("orders").isRunning());
			assertTrue(openApi("interfaceList", "").contains("\"status\":\"stop\""));
			assertTrue(openApi("interfaceStatusChange", orders.replace("stop", "start")).contains("成功"));
			assertTrue(contexts.getFolderContextMap().get("orders").isRunning());
			assertTrue(openApi("interfaceList", "").contains("\"status\":\"start\""));

			runtimeInfo.getWarningConfig().put("ordersreceiveTimeOutOfSetting", Map.of("warningValue", 100));
			long now = System.currentTimeMillis();
			feedback.send(MessageBuilder.withPayload(new HashMap(Map.of("interfaceName", "orders", "serviceName",
					"receive", "costTime", 700L, "startTime", now, "endTime", now + 700, "invokeStatue", "true")))
					.build());
			storeWarnings.run();
			assertEquals(1, jdbc.queryForObject("select count(*) from BOKEDEE_WARNING_INFO where WARNINGTYPE = "
					+ "'TimeOutOfSetting' and COSTTIME = '.700'", Integer.class));
			// the monitor reads both from the tables
			try (MockedStatic<LicInfoVerify> lic = ConfigBuildTest.behindTheLicenceCheck()) {
				String MON = "interfaceRunInfoController.do";
				String answer = console.console(MON, "actionType", "findInterfaceWarningInfo", "days", "1");
				List<Map> warned = (List) JSONUtil.fromJsonToMap(answer).get("data");
				assertTrue(warned.stream().anyMatch(w -> ".700".equals(w.get("costtime"))), String.valueOf(warned));
				List<Map> status = (List) JSONUtil.fromJsonToMap(console.console(MON, "actionType",
						"findInterfaceStatus")).get("data");
				Map receive = status.stream().filter(m -> "receive".equals(m.get("serviceName"))).findFirst().get();
				assertTrue(((Number) receive.get("executeCount")).longValue() >= before + 5, String.valueOf(receive));
			}

			// the notice job reads its window from the tables, under the task lock
			GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			smtp.start();
			try {
				config.put("notice_info", mailNotice(smtp));
				dao.updateSystemConfigMap(config);
				notices.run();
				List<String> mails = new ArrayList<>();
				for (MimeMessage m : smtp.getReceivedMessages()) {
					mails.add(m.getContent().toString());
				}
				assertTrue(mails.stream().anyMatch(m -> m.contains("接口: orders") && m.contains("closed D2")), String
						.valueOf(mails));
				assertTrue(mails.stream().anyMatch(m -> m.contains("服务: receive") && m.contains(".700")), String.valueOf(
						mails));
				assertEquals(0, jdbc.queryForObject("select count(*) from BOKEDEE_TASK_LOCK", Integer.class));
				assertTrue(jdbc.queryForObject("select ENDTIME from BOKEDEE_TASK_TIME where TASK_NAME = 'notice'",
						Long.class) >= now);
			} finally {
				smtp.stop();
			}

		} finally {
			System.clearProperty("orders.open");
			dao.updateSystemConfigMap(fileMode);
			if (!contexts.getFolderContextMap().get("orders").isRunning()) {
				contexts.start("orders");
			}
		}
	}

	/** A signed open API call (key k1, secret s3cret). */
	String openApi(String action, String body) throws Exception {
		String sign = DigestUtils.md5DigestAsHex(("s3cret" + body + "s3cret").getBytes(StandardCharsets.UTF_8))
				.toUpperCase();
		return mvc.perform(post("/openApi").param("actionType", action).contentType("application/json").header(
				"App_Key", "k1").header("Sign", sign).content(body)).andReturn().getResponse().getContentAsString(
						StandardCharsets.UTF_8);
	}

	/** A notice mailing errors and warnings through the given SMTP server. */
	static List<Map> mailNotice(GreenMail smtp) {
		List params = new ArrayList();
		Map.of("host", "127.0.0.1", "port", smtp.getSmtp().getPort(), "mail_subject", "DEE", "mail_from",
				"dee@localhost", "mail_to", "ops@localhost", "mail_encryption", "0").forEach((k, v) -> params.add(Map
						.of("name", k, "value", v)));
		return List.of(Map.of("notice_enable", 1, "notice_type", "email", "notice_data_source",
				"error_info,warning_info", "formatData", "[]", "notice_type_implclass",
				"com.vellelia.dee.integration.notice.EmailNoticeTypeImpl", "notice_parameters", params));
	}

	@Test
	void noticeJobMailsErrorsAndWarningsOnce() throws Exception {
		// the job reads today's error files of the last eleven minutes by their time of day
		Assumptions.assumeTrue(LocalTime.now().isAfter(LocalTime.of(0, 12)));
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			String NOTICE = "interfaceNoticeController.do";
			console.console(NOTICE, "actionType", "saveNoticeConfig", "data", JSONUtil.toJson(mailNotice(smtp)));
			Map email = (Map) ((List) JSONUtil.fromJsonToMap(console.console(NOTICE, "actionType", "getNoticeConfig"))
					.get("data")).get(0);
			assertEquals(1, email.get("notice_enable"));
			assertTrue(((List<Map>) email.get("notice_parameters")).stream().anyMatch(m -> "port".equals(m.get("name"))
					&& Integer.valueOf(smtp.getSmtp().getPort()).equals(m.get("value"))), String.valueOf(email));

			failedRun("N1");
			// a slow run against its warning setting, as the health feedback counts it
			runtimeInfo.saveServiceInfo("orders");
			runtimeInfo.getWarningConfig().put("ordersreceiveTimeOutOfSetting", Map.of("warningValue", 100));
			long now = System.currentTimeMillis();
			feedback.send(MessageBuilder.withPayload(new HashMap(Map.of("interfaceName", "orders", "serviceName",
					"receive", "costTime", 500L, "startTime", now, "endTime", now + 500, "invokeStatue", "true")))
					.build());
			// the other two warnings as the 30-second timer and the size check record them
			runtimeInfo.getWarningInfo().put("ExceedingTimes", new ArrayList(List.of(new HashMap(Map.of("id", "e1",
					"interfacename", "orders", "servicename", "receive", "starttime", "now", "starttime_original", now,
					"warningtype", "超次执行", "warningvalue", 3, "cycletime", "每分钟", "lastcount", 4)))));
			runtimeInfo.getWarningInfo().put("OverSettingSize", new ArrayList(List.of(new HashMap(Map.of("id", "o1",
					"interfacename", "orders", "servicename", "receive", "starttime", "now", "starttime_original", now,
					"warningtype", "超大消息", "data", List.of(Map.of("Transformer_Name", "answer",
							"payloadRamUsageEstimator", 2048)))))));
			storeWarnings.run();

			notices.run();
			List<String> mails = new ArrayList<>();
			for (MimeMessage m : smtp.getReceivedMessages()) {
				mails.add(m.getContent().toString());
			}
			assertTrue(mails.stream().anyMatch(m -> m.contains("接口: orders") && m.contains("closed N1")), String.valueOf(
					mails));
			assertTrue(mails.stream().anyMatch(m -> m.contains("超时执行") && m.contains(".500")), String.valueOf(mails));
			assertTrue(mails.stream().anyMatch(m -> m.contains("超次执行") && m.contains("4")), String.valueOf(mails));
			assertTrue(mails.stream().anyMatch(m -> m.contains("超大消息") && m.contains("answer")),
					String.valueOf(mails));
			// the next cycle sends none of them again
			notices.run();
			assertEquals(mails.size(), smtp.getReceivedMessages().length, Arrays.toString(smtp.getReceivedMessages()));
		} finally {
			smtp.stop();
		}
	}
}
