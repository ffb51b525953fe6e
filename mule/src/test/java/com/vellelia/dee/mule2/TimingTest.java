package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.mule.util.json.JSONUtil;
import com.vellelia.dee.timing.ISchedule;
import com.vellelia.dee.timing.TimingTaskOperate;
import com.vellelia.dee.timing.quartz.QuartzScheduleManage;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.util.FileUtils;

/**
 * TimingTaskOperate schedules simple and cron tasks on Quartz whose jobs fire into a flow
 * of the configuration, write their run logs (WriteToLog), index and delete them (LuceneLogOperate).
 */
class TimingTest {

	static File logs;

	static File index;

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		File dir = Files.createTempDirectory("timing").toFile();
		logs = new File(dir, "logs");
		index = new File(dir, "index");
		System.setProperty("bokedee.logpath.timingtaskLog", logs.getPath());
		System.setProperty("dee.timing.index", index.getPath());
		ctx = TransportsHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
	}

	static void schedule(String id, String jobType, Object task) {
		Map<String, Object> job = new HashMap<String, Object>();
		job.put("id", id);
		job.put("taskname", id);
		job.put("jobtype", jobType);
		job.put("tasktype", task instanceof List ? "false" : "true");
		job.put("task", task);
		TimingTaskOperate.getInstance().execute(job, "transports", "timingService", "vm://timing.fire");
	}

	static Map<String, String> once() {
		Map<String, String> task = new HashMap<String, String>();
		task.put("runtimes", "0");
		task.put("intervaltime", "1");
		return task;
	}

	/** The records WriteToLog wrote for a task, once there are at least n. */
	static List<Map> runLogs(String jobType, String id, int n) throws Exception {
		List<Map> records = new ArrayList<Map>();
		for (int i = 0; i < 300 && records.size() < n; i++) {
			Thread.sleep(100);
			records.clear();
			File dir = new File(logs, jobType + "/" + id);
			Collection files = dir.isDirectory() ? FileUtils.listFiles(dir, new String[] { "txt" }, true) : Collections.EMPTY_LIST;
			for (Object f : files) {
				for (String r : FileUtils.readFileToString((File) f, "UTF-8").split("===================BokeDee===================")) {
					if (r.trim().length() > 0) {
						records.add(JSONUtil.fromJsonToMap(r));
					}
				}
			}
		}
		return records;
	}

	/** Runs a log-delete job once, keeping no days, and gives whether its run succeeded. */
	static Object deleteRun(String id, String jobType) throws Exception {
		ScheduleRuntimeManage.getInstance().setKeepLogDays(0L);
		try {
			schedule(id, jobType, once());
			return runLogs(jobType, id, 1).get(0).get("isSuccess");
		} finally {
			ScheduleRuntimeManage.getInstance().setKeepLogDays(90L);
		}
	}

	@Test
	void aSimpleTaskFiresTheFlowOnceAndLogsItsRun() throws Exception {
		schedule("simple", "InvokeVmInboundJob", once());
		MuleMessage fired = ctx.getClient().request("vm://timing.fired", 10000);
		assertNotNull(((Map) fired.getPayload()).get("startDateTime"));
		Map log = runLogs("InvokeVmInboundJob", "simple", 1).get(0);
		assertEquals(Boolean.TRUE, log.get("isSuccess"));
		assertEquals("transports", log.get("interfaceName"));
		assertTrue(((String) log.get("starttime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d{3}"), (String) log.get("starttime"));
		assertTrue(ScheduleRuntimeManage.getInstance().getScheduleMi("simple").isStarted());
	}

	@Test
	void aCronTaskFiresUntilItsScheduleIsRemoved() throws Exception {
		Map<String, String> cron = new HashMap<String, String>();
		cron.put("crons", "0/1 * * * * ?");
		schedule("cron", "InvokeVmInboundStatefulJob", Collections.singletonList(cron));
		assertNotNull(ctx.getClient().request("vm://timing.fired", 5000));
		assertNotNull(ctx.getClient().request("vm://timing.fired", 5000));
		for (ISchedule s : QuartzScheduleManage.getInstance().getAllSchedules()) {
			if (s.getName().equals("cron")) {
				QuartzScheduleManage.getInstance().removeSchedule(s.getId());
			}
		}
		Thread.sleep(1500);
		while (ctx.getClient().request("vm://timing.fired", 100) != null) {
			// drain what fired before the removal
		}
		assertEquals(null, ctx.getClient().request("vm://timing.fired", 2500));
	}

	@Test
	void runLogsAreIndexedThenDeletedByTime() throws Exception {
		schedule("toIndex", "InvokeVmInboundJob", once());
		runLogs("InvokeVmInboundJob", "toIndex", 1);
		schedule("index", "LuceneLogAddStatefulJob", once());
		assertEquals(Boolean.TRUE, runLogs("LuceneLogAddStatefulJob", "index", 1).get(0).get("isSuccess"));
		IndexReader reader = IndexReader.open(FSDirectory.open(index));
		assertTrue(reader.numDocs() >= 1);
		reader.close();

		// the bound is now to the second: the indexed runs must have started in an earlier second
		Thread.sleep(1100);
		assertEquals(Boolean.TRUE, deleteRun("delete", "LogDeleteStatefulJob"));
		reader = IndexReader.open(FSDirectory.open(index));
		assertEquals(0, reader.numDocs());
		reader.close();
	}

	@Test
	void runLogFoldersAreDeletedWithoutTheIndex() throws Exception {
		schedule("toDeleteFiles", "InvokeVmInboundJob", once());
		runLogs("InvokeVmInboundJob", "toDeleteFiles", 1);
		assertEquals(Boolean.TRUE, deleteRun("deleteFiles", "LogDeleteStatefulJobWithoutLucene"));
		assertEquals(0, new File(logs, "InvokeVmInboundJob/toDeleteFiles").list().length);
	}

	@Test
	void aJobWhoseFolderIsNotRunningLogsTheFailure() throws Exception {
		Map<String, Object> job = new HashMap<String, Object>();
		job.put("id", "nofolder");
		job.put("taskname", "nofolder");
		job.put("jobtype", "InvokeVmInboundJob");
		job.put("tasktype", "true");
		job.put("task", once());
		TimingTaskOperate.getInstance().execute(job, "missing", "timingService", "vm://timing.fire");
		assertEquals(Boolean.FALSE, runLogs("InvokeVmInboundJob", "nofolder", 1).get(0).get("isSuccess"));
	}
}
