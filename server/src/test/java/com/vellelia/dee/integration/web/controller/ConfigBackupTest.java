package com.vellelia.dee.integration.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.AdminTestSupport;
import com.vellelia.dee.integration.timingtask.ConfigBackRunnable;
import com.vellelia.dee.integration.timingtask.TimingTaskContextManage;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockPart;

/**
 * Config backup through configBackOperationController.do and configExport.do: back up now, list,
 * remarks, export, restore from a backup and from an uploaded zip (rebuilt and reloaded behind the
 * licence check), a broken zip refused, the backup cycle on the scheduler, delete.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class ConfigBackupTest extends AdminTestSupport {
	static final String BACK = "configBackOperationController.do", CONNECTORS = "deployConfig/BaseConfig/Connector.json";

	@Autowired
	TimingTaskContextManage ttm;

	List<Map> backups() throws Exception {
		return (List) JSONUtil.fromJsonToMap(call(BACK, null, "actionType", "findConfigBackCycleInfo")).get("data");
	}

	@Test
	void backupExportRestoreAndDelete() throws Exception {
		write(CONNECTORS, "[{\"text\":\"kept\"}]");
		assertEquals("success", call(BACK, null, "actionType", "saveConfigBackPoint"));
		List<Map> list = backups();
		assertEquals(1, list.size());
		String time = (String) list.get(0).get("time");
		assertEquals("success", call(BACK, null, "actionType", "saveRemarks", "time", time, "remarks", "first"));
		assertEquals("first", backups().get(0).get("remarks"));

		// the export: the zip of deployConfig, not kept as a restore point
		byte[] zip = perform("configExport.do", null, "actionType", "configExport").getContentAsByteArray();
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		assertTrue(names.contains(CONNECTORS), names.toString());
		assertEquals(1, backups().size());

		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			write(CONNECTORS, "[]");
			assertEquals("success", call(BACK, null, "actionType", "configBackForTime", "fileName", time));
			assertTrue(read(CONNECTORS).contains("kept"));

			write(CONNECTORS, "[]");
			assertEquals("success", call(BACK, new MockPart("file", "config.zip", zip), "actionType", "configImport"));
			assertTrue(read(CONNECTORS).contains("kept"));

			// a broken zip, a file that is no zip and a name outside the backup folder are refused and
			// leave the configuration as it was; a backup point then restores
			write(CONNECTORS, "[{\"text\":\"current\"}]");
			byte[] broken = Arrays.copyOf(zip, zip.length / 2);
			assertNotEquals("success", call(BACK, new MockPart("file", "broken.zip", broken), "actionType", "configImport"));
			assertTrue(read(CONNECTORS).contains("current"));
			assertNotEquals("success", call(BACK, new MockPart("file", "notes.zip", "notes".getBytes()), "actionType",
					"configImport"));
			assertTrue(read(CONNECTORS).contains("current"));
			assertTrue(call(BACK, null, "actionType", "configBackForTime", "fileName", "../none").contains("不在备份目录内"));
			assertTrue(read(CONNECTORS).contains("current"));
			assertEquals("success", call(BACK, null, "actionType", "configBackForTime", "fileName", time));
			assertTrue(read(CONNECTORS).contains("kept"));
		}

		// the backup cycle: scheduled on the server's scheduler; its run adds a backup
		assertEquals("success", call(BACK, null, "actionType", "saveConfigBackCycle", "backCycle", "1"));
		assertEquals("1", JSONUtil.fromJsonToMap(call(BACK, null, "actionType", "findConfigBackCycleInfo")).get("backCycle"));
		assertNotNull(ttm.getFuture());
		Thread.sleep(1100);
		new ConfigBackRunnable().run();
		assertEquals(2, backups().size());

		assertEquals("success", call(BACK, null, "actionType", "deleteConfigBackFile", "fileNames",
				JSONUtil.toJson(List.of(time))));
		assertEquals(1, backups().size());
		assertTrue(read("configBak/remarks.json").replaceAll("\\s", "").equals("{}"));
	}
}
