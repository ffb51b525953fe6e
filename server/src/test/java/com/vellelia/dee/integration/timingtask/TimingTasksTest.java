package com.vellelia.dee.integration.timingtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.AdminTestSupport;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Timing tasks through interfaceTimingTaskController.do on a fresh workspace: the licence refuses
 * here, then each action runs behind the check; a task fires, calls its service over the RMI
 * loop-back and writes its log; the start loads the system tasks of TimingTask.json; a cluster task
 * keeps its job in the BOKEDEE_ Quartz tables of the timing-task data source (the MariaDB of .ci/run).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class TimingTasksTest extends AdminTestSupport {
	static final String TASKS = "interfaceTimingTaskController.do";

	@Autowired
	TimingTaskContextManage ttcm;

	String call(String... params) throws Exception {
		return call(TASKS, null, params);
	}

	/** A built interface whose VM service answers on its request channel over the RMI loop-back. */
	void deployTickService() throws IOException {
		String d = "deployConfig/Interfaces/timed/";
		write(d + "Interface.json", "{\"id\":\"timed\",\"text\":\"timed\"}");
		write(d + "Services.json", "[{\"id\":\"tick\",\"parentId\":\"timed\",\"text\":\"tick\",\"enable\":\"true\"}]");
		write(d + "tick_MessageProcessor.json", "{\"normal\":[{\"id\":\"in\",\"bigType\":\"inbound\",\"smallType\":\"VM\","
				+ "\"request_channel\":\"tickChannel\"}]}");
		Map<String, String> fix = JSONUtil.fromJsonToMap(FileReadUtil.readFileWithCl("coreConfig/fixConfig/integrationFixInfo.json"));
		write("configs/timed/tick.bokedee.xml", fix.get("header")
				+ "<bean class=\"com.vellelia.dee.integration.rmi.RmiInboundGateway\"><property name=\"requestChannelName\""
				+ " value=\"tickChannel\"/><property name=\"registryPort\" value=\"" + RMI_PORT + "\"/></bean>"
				+ "<int:transformer input-channel=\"tickChannel\" expression=\"'tick ' + payload\"/>" + fix.get("footer"));
		icm.loadNewIntegrationContext();
	}

	static Map task(List<Map> tasks, String id) {
		return tasks.stream().filter(t -> id.equals(t.get("id"))).findFirst().orElse(null);
	}

	List<Map> all() throws Exception {
		return JSONUtil.fromJson(call("actionType", "getAllTimingTask"), List.class);
	}

	static String logs(String jobtype, String id) throws IOException {
		Path dir = Path.of(DeployConstant.LOG_TIMINGTASK_PATH, jobtype, id);
		if (!Files.isDirectory(dir)) {
			return "";
		}
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).map(f -> {
				try {
					return Files.readString(f);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).collect(Collectors.joining());
		}
	}

	@Test
	void addCheckFireStopStartAndDelete() throws Exception {
		assertFalse(call("actionType", "getAllTimingTask").startsWith("["));
		deployTickService();
		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			assertTrue(call("actionType", "getJobTypeCombox").contains("StatefulDeeTimeJobs"));
			assertEquals("success", call("actionType", "isRightCron", "crons", "0/1 * * * * ?"));
			assertTrue(call("actionType", "isRightCron", "crons", "61 * * *").contains("cron表达式不正确"));
			assertTrue(call("actionType", "findVMInterfaceCombobox").contains("timed"));

			// "enable": false is the switch that starts the task
			String json = JSONUtil.toJson(Map.of("id", "", "taskname", "ticker", "jobtype", "StatefulDeeTimeJobs",
					"tasktype", false, "task", List.of(Map.of("crons", "0/1 * * * * ?")), "enable", false, "cluster",
					false, "interfaces", "timed", "service", "tick"));
			assertEquals("success", call("actionType", "addTimingTask", "timingtaskJson", json));
			Map added = task(all(), (String) ((Map) dao.findTimingTaskJsonNoInterfaceName().get(0)).get("id"));
			String id = (String) added.get("id");
			assertEquals(true, added.get("mode"));
			assertEquals("timed", added.get("interfaceName"));
			assertEquals("error", call("actionType", "isOnlyOne", "id", "other", "taskname", "ticker"));
			assertEquals("success", call("actionType", "isOnlyOne", "id", id, "taskname", "ticker"));

			// it fires: the service answers over RMI and the run is logged
			long end = System.currentTimeMillis() + 15000;
			while (!logs("StatefulDeeTimeJobs", id).contains("\"isSuccess\":true") && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue(logs("StatefulDeeTimeJobs", id).contains("\"serviceName\":\"tick\""));
			assertTrue(logs("StatefulDeeTimeJobs", id).contains("\"isSuccess\":true"));

			assertEquals("success", call("actionType", "stopTimingTask", "TimingTaskId", id));
			assertEquals(false, task(all(), id).get("mode"));
			assertEquals("success", call("actionType", "startTimingTask", "TimingTaskId", id));
			assertEquals(true, task(all(), id).get("mode"));
			assertEquals("success", call("actionType", "stopTimingTask", "TimingTaskId", id));
			assertEquals("success", call("actionType", "deleteTimingTask", "id", id));
			assertEquals(null, task(all(), id));
		}
	}

	@Test
	void theStartLoadsTheSystemTasks() throws Exception {
		ttcm.loadIntegrationTimingTask();
		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			List<Map> tasks = all();
			for (String id : List.of("4028b88148f2b7dd0148f2bb17870000", "4028b88148ba2aa90148ba2ca7470000")) {
				assertEquals(true, task(tasks, id).get("mode"));
				assertNotNull(JSONUtil.fromJsonToMap(call("actionType", "getRecordByID", "TimingTaskId", id)).get("jobtype"));
				assertEquals("success", call("actionType", "stopTimingTask", "TimingTaskId", id));
			}
			// an id in neither store is not started
			assertFalse(call("actionType", "startTimingTask", "TimingTaskId", "none").equals("success"));
		}
	}

	/**
	 * Cluster mode on MariaDB: the create script the console hands out for the timing-task data
	 * source, run there; a cluster task added through the console runs its service, its job and
	 * trigger kept in the data source's BOKEDEE_ tables by a clustered scheduler.
	 */
	@Test
	void aClusterTaskKeepsItsJobInTheTimingTaskDataSource() throws Exception {
		String url = System.getProperty("dee.test.mariadb.url", "jdbc:mysql://127.0.0.1:3306/dee_test");
		String user = System.getProperty("dee.test.mariadb.user", "dee");
		String password = System.getProperty("dee.test.mariadb.password", "dee");
		JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(url, user, password));
		db.execute("drop table if exists BOKEDEE_FIRED_TRIGGERS, BOKEDEE_PAUSED_TRIGGER_GRPS, BOKEDEE_SCHEDULER_STATE, "
				+ "BOKEDEE_LOCKS, BOKEDEE_SIMPLE_TRIGGERS, BOKEDEE_SIMPROP_TRIGGERS, BOKEDEE_CRON_TRIGGERS, "
				+ "BOKEDEE_BLOB_TRIGGERS, BOKEDEE_TRIGGERS, BOKEDEE_JOB_DETAILS, BOKEDEE_CALENDARS");
		Map ds = dao.saveOrUpdatePublicDeploy(new HashMap(Map.of("bigType", "DataSource", "smallType",
				"org.apache.commons.dbcp2.BasicDataSource", "text", "timing", "url", url, "username", user, "password", password)));
		String dsid = (String) ds.get("id");
		assertFalse(call("actionType", "getTimingtaskSql", "dsid", dsid).startsWith("{"));
		deployTickService();
		Map settings = dao.getSystemConfigMap() == null ? Map.of() : dao.getSystemConfigMap();
		Map cluster = new HashMap(settings);
		cluster.put("timingtaskDatasouceId", dsid);
		dao.updateSystemConfigMap(cluster);
		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			Map sql = JSONUtil.fromJsonToMap(call("actionType", "getTimingtaskSql", "dsid", dsid));
			assertEquals(true, sql.get("result"));
			try (Connection c = db.getDataSource().getConnection()) {
				ScriptUtils.executeSqlScript(c, new EncodedResource(new ByteArrayResource(((String) sql.get("data"))
						.getBytes(StandardCharsets.UTF_8))), false, false, new String[] { "--", "#" }, ";", "/*", "*/");
			}

			String json = JSONUtil.toJson(Map.of("id", "", "taskname", "clusterTicker", "jobtype", "StatefulDeeTimeJobs",
					"tasktype", false, "task", List.of(Map.of("crons", "0/1 * * * * ?")), "enable", false, "cluster",
					true, "interfaces", "timed", "service", "tick"));
			assertEquals("success", call("actionType", "addTimingTask", "timingtaskJson", json));
			String id = (String) all().stream().filter(t -> "clusterTicker".equals(t.get("taskname"))).findFirst()
					.get().get("id");
			long end = System.currentTimeMillis() + 20000;
			while (!logs("StatefulDeeTimeJobs", id).contains("\"isSuccess\":true") && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue(logs("StatefulDeeTimeJobs", id).contains("\"serviceName\":\"tick\""));
			assertEquals(StatefulDeeTimeJobs.class.getName(), db.queryForObject("select JOB_CLASS_NAME from "
					+ "BOKEDEE_JOB_DETAILS where SCHED_NAME = ? and JOB_NAME = ?", String.class, "clusterTicker", "timingJob_" + id));
			assertEquals("0/1 * * * * ?", db.queryForObject("select CRON_EXPRESSION from BOKEDEE_CRON_TRIGGERS where "
					+ "SCHED_NAME = ?", String.class, "clusterTicker"));
			assertEquals(1, db.queryForObject("select count(*) from BOKEDEE_SCHEDULER_STATE where SCHED_NAME = ?",
					Integer.class, "clusterTicker"));

			assertEquals("success", call("actionType", "stopTimingTask", "TimingTaskId", id));
			assertEquals("success", call("actionType", "deleteTimingTask", "id", id));
		} finally {
			dao.updateSystemConfigMap(new HashMap(settings));
		}
	}
}
