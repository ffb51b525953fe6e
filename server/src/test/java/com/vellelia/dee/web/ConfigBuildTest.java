package com.vellelia.dee.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.IntegrationRuntimeInit;
import com.vellelia.dee.integration.config.IntegrationContextManage;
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
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The console's build (interfaceManageController.do) on the whole program: an interface edited
 * through the console is built, the built flow loads as the runtime loads it and answers through
 * its HTTP entry. The licence refuses on this machine: each job goes on behind the check (the
 * start's own runner is left out, it stops at the licence).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@SpringBootTest(classes = DeeAutoConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ConfigBuildTest {
	static final File WORK;
	static final int RMI_PORT;
	static {
		try {
			WORK = Files.createTempDirectory("build").toFile();
			try (ServerSocket s = new ServerSocket(0)) {
				RMI_PORT = s.getLocalPort();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("rmi_port", String.valueOf(RMI_PORT));
		System.setProperty(LoginManager.ADMIN_PASSWORD_PROPERTY, "bokedee");
		DeeDeployWork.getInstance().setWorkDir(WORK.getPath());
	}

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry settings) {
		settings.add("dee.properties[rmi_port]", () -> RMI_PORT);
		settings.add("dee.properties[bokedee_workspace_config-root]", WORK::getPath);
	}

	static final String SAVE = "interfaceInfoSaveController.do", MANAGE = "interfaceManageController.do";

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
	@LocalServerPort
	int port;

	String console(String path, String... params) throws Exception {
		String token = TokenManager.getInstance().add(new LoginManager().findAccount("bokedee",
				System.getProperty(LoginManager.ADMIN_PASSWORD_PROPERTY), dao));
		MockHttpServletRequestBuilder rb = post("/" + path).header("token", token);
		for (int i = 0; i < params.length; i += 2) {
			rb.param(params[i], params[i + 1]);
		}
		return mvc.perform(rb).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	static MockedStatic<LicInfoVerify> behindTheLicenceCheck() {
		MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class);
		lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
		return lic;
	}

	/** Through the console: an interface, its service "receive": HTTP in on its name (a request channel is used once), a Groovy step. */
	Map<String, String> ordersInterface(String name, String script, String recordMpLog) throws Exception {
		// saveInterface's own work after its licence check
		Map itf = new HashMap(Map.of("text", name, "autoRun", "true", "responseTime", "600000", "startIndex", ""));
		dao.saveOrUpdateInterface(itf);
		String i = (String) itf.get("id");
		dao.saveOrUpdateServices(i, new ArrayList(List.of(new HashMap(Map.of("id", "", "text", "receive", "enable",
				"true", "recordMpLog", recordMpLog)))), core.findDefaultMessageProcessors());
		String s = (String) ((Map) dao.findAllServiceList(i).get(0)).get("id");
		assertEquals("success", node(i, s, "inbound", "Http", "", "in", null));
		String in = (String) ((Map) dao.findMessageProcessorList(i, s, "normal").get(0)).get("id");
		assertEquals("success", grid(i, s, in, Map.of("host", "127.0.0.1", "port", "8080", "request_channel", name)));
		assertEquals("success", node(i, s, "transformer_au", "GroovyTransformer",
				"com.vellelia.dee.integration.transformer.GroovyTransformer", "answer", in));
		String answer = (String) ((Map) dao.findMessageProcessorList(i, s, "normal").get(1)).get("id");
		assertEquals("success", grid(i, s, answer, Map.of("script", script)));
		return Map.of("interface", i, "service", s);
	}

	String node(String i, String s, String bigType, String smallType, String className, String text, String upNode)
			throws Exception {
		return console(SAVE, "actionType", "saveProcessor", "interfaceId", i, "serviceId", s, "flowMode", "正常流程",
				"bigType", bigType, "smallType", smallType, "className", className, "text", text, "enable", "true",
				"isRef", "false", "upNode", upNode);
	}

	String grid(String i, String s, String processorId, Map attr) throws Exception {
		return console(SAVE, "actionType", "saveOrUpdatePropertyGrid", "attr", JSONUtil.toJson(attr), "text", JSONUtil
				.toJson(Map.of("interfaceId", i, "serviceId", s, "processorId", processorId, "flowMode", "正常流程")));
	}

	String http(String channel, String query) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/http/" + channel + "?" + query)
				.openConnection();
		try (InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return IOUtils.toString(is, StandardCharsets.UTF_8);
		}
	}

	@Test
	void buildLoadCallAndDelete() throws Exception {
		Map<String, String> ids = ordersInterface("orders", "if (payload.no == null) throw new RuntimeException('no order')\n"
				+ "'got ' + payload.no", "false");
		String list = JSONUtil.toJson(List.of(Map.of("id", ids.get("interface"), "text", "orders")));
		assertNotEquals("success", console(MANAGE, "actionType", "build_del", "interfaceList", list));

		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			assertTrue(console(MANAGE, "actionType", "build_debug", "interfaceList", list).startsWith("生成配置文件成功"));
		}
		File configs = new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
		assertTrue(new File(configs, "orders/receive.bokedee.xml").isFile());
		assertTrue(new File(configs, "orders/common-config.bokedee.xml").isFile());
		assertTrue(FileUtils.readFileToString(new File(configs, "orders/special-config.properties"), "UTF-8")
				.contains("actionMode=build_debug"));
		assertTrue(new File(configs, "globalConfig/globalConfig.properties").isFile());

		// as the start does once the licence is read, then as the run manager's refresh does
		contexts.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
		contexts.setFileExt("xml");
		contexts.loadNewIntegrationContext();
		assertEquals("got A1", http("orders", "no=A1"));
		// the debug log of the run (every node, build_debug)
		File debugLog = new File(DeployConstant.LOG_DEBUGLOG_PATH, "orders/receive");
		assertTrue(FileUtils.listFiles(debugLog, null, true).size() > 0);

		// a failing step: the exception flow records the error and answers with where it did
		String answer = http("orders", "x=1");
		assertTrue(new File(answer).isFile(), answer);
		assertTrue(answer.startsWith(new File(System.getProperty("bokedee.logpath.runtimeLog")).getPath()), answer);

		contexts.stop("orders");
		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			assertEquals("success", console(MANAGE, "actionType", "build_del", "interfaceList", list));
		}
		assertFalse(new File(configs, "orders").exists());
	}

	String build(String interfaceId, String name, String actionType) throws Exception {
		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			return console(MANAGE, "actionType", actionType, "interfaceList", JSONUtil.toJson(List.of(Map.of("id",
					interfaceId, "text", name))));
		}
	}

	@Test
	void theBuildRefusesATransactionWithoutADataSource() throws Exception {
		Map<String, String> ids = ordersInterface("tx", "payload", "false");
		String i = ids.get("interface"), s = ids.get("service");
		String in = (String) ((Map) dao.findMessageProcessorList(i, s, "normal").get(0)).get("id");
		assertEquals("success", node(i, s, "GGPZTransformer", "StartTxTransformer", "", "tx", in));
		assertEquals("接口[tx]下服务[receive]:该服务定义了Tx事务，但未定义数据源！！！<br>", build(i, "tx", "build_run"));
		assertFalse(new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT, "tx").exists());
	}

	/** The detailed log of a service (recordMpLog) at build_run: the store chosen and its table checked. */
	@Test
	void theLogStoreIsCheckedAtBuild() throws Exception {
		String i = ordersInterface("logged", "payload", "true").get("interface");
		assertTrue(build(i, "logged", "build_run").contains("没有选择<font style='color:red'>存储介质</font>"));

		assertEquals("success", console(SAVE, "actionType", "savePdDataSource", "head", JSONUtil.toJson(Map.of(
				"bigType", "DataSource", "smallType", "org.apache.commons.dbcp2.BasicDataSource", "text", "logs")),
				"url", "jdbc:h2:mem:logs;DB_CLOSE_DELAY=-1", "username", "sa", "password", ""));
		String ds = (String) ((Map) dao.findPublicDeployList("DataSource.json").get(0)).get("id");
		assertEquals("success", console(SAVE, "actionType", "saveOrUpdateSystemInfo", "projectName", "p",
				"projectDesc", "", "logKeepDays", "7", "debugLogCompress", "false", "log2DatasouceId", ds,
				"storageType", "0"));
		try {
			assertTrue(build(i, "logged", "build_run").contains("没有查询到表结构"));


			try (Connection c = DriverManager.getConnection("jdbc:h2:mem:logs;DB_CLOSE_DELAY=-1", "sa", "")) {
				c.createStatement().execute("create table BOKEDEE_INTERFACE_STATUSLOG(ID varchar(32))");
			}
			assertEquals("生成配置文件成功<br>", build(i, "logged", "build_run"));
			String common = FileUtils.readFileToString(new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT,
					"logged/common-config.bokedee.xml"), "UTF-8");
			assertTrue(common.contains("<bean id=\"" + ds + "\" class=\"org.apache.commons.dbcp2.BasicDataSource\""));
			assertTrue(common.contains("DatabaseLogImpl\">\n\t\t<property name=\"dataSource\" ref=\"" + ds + "\"/>"));

			// a service whose exception flow has no node builds too, its last step's detailed log on
			String s = (String) ((Map) dao.findAllServiceList(i).get(0)).get("id");
			Map last = (Map) dao.findMessageProcessorList(i, s, "normal").get(1);
			dao.saveOrUpdateMessageProcessor(i, s, new HashMap(Map.of("id", last.get("id"), "simpleMpLog", "true")), "normal");
			for (Object p : dao.findMessageProcessorList(i, s, "exception")) {
				dao.deleteMessageProcessor(i, s, (String) ((Map) p).get("id"));
			}
			assertEquals("生成配置文件成功<br>", build(i, "logged", "build_run"));
			assertTrue(new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT, "logged/receive.bokedee.xml").isFile());
		} finally {
			build(i, "logged", "build_del");
			console(SAVE, "actionType", "saveOrUpdateSystemInfo", "projectName", "p", "projectDesc", "",
					"logKeepDays", "7", "debugLogCompress", "false", "log2DatasouceId", "", "storageType", "2");
		}
	}

	/**
	 * A wizard's interface runs: SQL → Excel made through its wizard, built, started as the run
	 * manager starts it, and called over HTTP; in one transaction it marks the rows it reads and
	 * writes them to an Excel file.
	 */
	@Test
	void aWizardsInterfaceRuns() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().execute("create table SALES(NO varchar(10), DONE int); insert into SALES values('S1', 0)");
		}
		assertEquals("success", console(SAVE, "actionType", "savePdDataSource", "head", JSONUtil.toJson(Map.of(
				"bigType", "DataSource", "smallType", "org.apache.commons.dbcp.BasicDataSource", "text", "sales")),
				"url", "jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1", "username", "sa", "password", ""));
		String ds = (String) ((Map) dao.findPublicDeployList("DataSource.json").stream().filter(m -> "sales".equals(
				((Map) m).get("text"))).findFirst().get()).get("id");
		File out = new File(WORK, "excel");
		Map data = new HashMap(Map.of("dataSourceId", ds, "inboundType", "Http", "httppath", "sales", "vmpath",
				"salesvm", "outboundType", "File", "path", out.getPath(), "sheetName", "sales", "sheetStartLine", "2",
				"sheetTitle", "1", "excelType", "2007"));
		data.put("selectSql", "select NO from SALES");
		data.put("updateSql", "update SALES set DONE = 1 where NO = #[map-payload:NO]");
		data.put("colNamesMapping", List.of(Map.of("colName", "No", "dbColumnName", "NO")));
		String sql = "interfaceSqlToExcelController.do";
		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			console(sql, "actionType", "updateSdInterfaceSqlToExcel", "data", JSONUtil.toJson(Map.of("type",
					"SqlToExcel", "text", "sales", "description", "", "data", data)));
			String id = (String) ((Map) dao.getAllSdInterfaces().get(0)).get("id");
			assertTrue(console(sql, "actionType", "createInterfaceJsonFile", "id", id).contains("\"result\":true"));
		}
		String i = (String) dao.findIntercaceByName(null, "sales").get("id");
		assertEquals("生成配置文件成功<br>", build(i, "sales", "build_run"));

		contexts.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
		contexts.setFileExt("xml");
		contexts.loadNewIntegrationContext();
		assertTrue(contexts.start("sales"));
		File excel = new File(http("sales", ""));
		assertTrue(excel.getPath().startsWith(out.getPath()) && excel.getName().endsWith(".xlsx"), excel.getPath());
		try (XSSFWorkbook book = new XSSFWorkbook(excel)) {
			assertEquals("S1", book.getSheet("sales").getRow(1).getCell(0).getStringCellValue());
		}
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1", "sa", "")) {
			ResultSet rs = c.createStatement().executeQuery("select DONE from SALES");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}
		contexts.stop("sales");
	}
}
