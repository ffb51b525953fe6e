package com.vellelia.dee.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpServer;
import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.IntegrationRuntimeInit;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.transformer.CheckCanUpdateStatusTransformer;
import com.vellelia.dee.integration.transformer.SmooksWithXmlSample;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;
import com.vellelia.dee.web.account.LoginManager;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.vellelia.yigo.mid.host.ErpHostStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The simple-deploy list and its lookups (the ERP server's stand-in answering the form metadata),
 * and the wizards: each saves its record, generates its interface, and the interface builds. The
 * licence refuses on this machine: each job goes on behind the check.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "varargs" })
@SpringBootTest(classes = DeeAutoConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class SimpleDeployTest {
	static final File WORK;
	static final HttpServer ERP;
	static final int RMI_PORT;
	static {
		try {
			WORK = Files.createTempDirectory("simple").toFile();
			File forms = new File(WORK, "erp/forms");
			forms.mkdirs();
			FileUtils.writeStringToFile(new File(forms, "orderForm.json"),
					"{\"key\":\"orderForm\",\"tables\":[{\"key\":\"ORD_HEAD\",\"fields\":[{\"key\":\"NO\",\"dataType\":\"Varchar\"}]}]}",
					StandardCharsets.UTF_8);
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			ERP = ErpHostStandIn.start(port, new File(WORK, "erp"));
			try (ServerSocket s = new ServerSocket(0)) {
				RMI_PORT = s.getLocalPort();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		DeeDeployWork.getInstance().setWorkDir(WORK.getPath());
		System.setProperty("rmi_port", String.valueOf(RMI_PORT));
		for (String store : new String[] { "", "communicationStore.", "stateStore." }) { // the XA flows' log
			System.setProperty("ObjectStoreEnvironmentBean." + store + "objectStoreDir", new File(WORK, "tx").getPath());
		}
		System.setProperty(LoginManager.ADMIN_PASSWORD_PROPERTY, "bokedee");
	}

	static final String LIST = "interfaceSimpleConfigController.do", EXCEL = "interfaceExcelToYigo20Controller.do";

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry settings) throws IOException {
		settings.add("dee.properties[rmi_port]", () -> RMI_PORT);
		settings.add("dee.properties[bokedee_workspace_config-root]", WORK::getPath);
	}

	@MockBean
	IntegrationRuntimeInit runtimeInit;
	@Autowired
	MockMvc mvc;
	@Autowired
	IDeployDataAccess dao;
	@Autowired
	IntegrationContextManage contexts;

	MockedStatic<LicInfoVerify> lic;

	@AfterAll
	static void stopErp() {
		ERP.stop(0);
	}

	String console(String path, String... params) throws Exception {
		String token = TokenManager.getInstance().add(new LoginManager().findAccount("bokedee",
				System.getProperty(LoginManager.ADMIN_PASSWORD_PROPERTY), dao));
		MockHttpServletRequestBuilder rb = post("/" + path).header("token", token);
		for (int i = 0; i < params.length; i += 2) {
			rb.param(params[i], params[i + 1]);
		}
		return mvc.perform(rb).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	Map json(String path, String... params) throws Exception {
		return JSONUtil.fromJsonToMap(console(path, params));
	}

	@BeforeEach
	void behindTheLicenceCheck() throws Exception {
		assertNotEquals("{\"result\":true}", console(LIST, "actionType", "getAllSdInterfaces"));
		lic = Mockito.mockStatic(LicInfoVerify.class);
		lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
	}

	@AfterEach
	void close() {
		lic.close();
	}

	String erpUrl() {
		return "http://127.0.0.1:" + ERP.getAddress().getPort();
	}

	/** An Excel → ERP record: sheet 0, title row 1, data from row 2; bill table Head (ORD_HEAD) keyed by NO. */
	Map excelRecord(String name, String path) {
		Map data = map("dispatchVM", "false", "inboundType", "Http", "path", path, "yigoUrl", erpUrl(),
				"yigoKey", "orderForm", "billTable", "Head", "billDbTable", "ORD_HEAD", "sheetIndex", "1",
				"sheetStartLine", "2", "sheetTitle", "1", "Head_store", List.of(Map.of("key", "NO", "colName", "No",
						"allowBlank", "false", "primaryKey", "true", "dicTable", "", "dataType", "Varchar", "caption",
						"No")));
		return Map.of("type", "ExcelToYigo20", "text", name, "description", "", "data", data);
	}

	static Map map(Object... entries) {
		Map map = new HashMap();
		for (int i = 0; i < entries.length; i += 2) {
			map.put(entries[i], entries[i + 1]);
		}
		return map;
	}

	/** A data source through the console, on the H2 database "mid"; its id. */
	String dataSource(String text, String type) throws Exception {
		assertEquals("success", console("interfaceInfoSaveController.do", "actionType", "savePdDataSource", "head",
				JSONUtil.toJson(Map.of("bigType", "DataSource", "smallType", type, "text", text)), "url",
				"jdbc:h2:mem:mid;DB_CLOSE_DELAY=-1", "username", "sa", "password", "", "driverClassName", "org.h2.Driver"));
		for (Object o : dao.findPublicDeployList("DataSource.json")) {
			if (text.equals(((Map) o).get("text"))) {
				return (String) ((Map) o).get("id");
			}
		}
		return null;
	}

	Map record(String name) {
		for (Map m : dao.getAllSdInterfaces()) {
			if (name.equals(m.get("text"))) {
				return m;
			}
		}
		return null;
	}

	@Test
	void simpleDeployListAndLookups() throws Exception {
		assertEquals(true, json(EXCEL, "actionType", "updateSdInterfaceExcelToYigo20", "data",
				JSONUtil.toJson(excelRecord("listed", "listed"))).get("result"));
		String id = (String) record("listed").get("id");
		List<Map> all = (List) json(LIST, "actionType", "getAllSdInterfaces").get("data");
		assertTrue(all.stream().anyMatch(m -> "listed".equals(m.get("text")) && "".equals(m.get("interfaces"))));
		Map detail = (Map) json(LIST, "actionType", "getDetailSdInterfaceByIdAndType", "id", id, "type",
				"ExcelToYigo20").get("data");
		assertEquals("orderForm", detail.get("yigoKey"));

		Map form = json(LIST, "actionType", "getYiGokeyinfo_2", "url", erpUrl(), "key", "orderForm");
		assertEquals("ORD_HEAD", ((Map) ((List) ((Map) form.get("data")).get("tables")).get(0)).get("key"));
		Map missing = json(LIST, "actionType", "getYiGokeyinfo_2", "url", erpUrl(), "key", "nothing");
		assertEquals(false, missing.get("result"));
		assertTrue(((String) missing.get("data")).contains("form nothing not found"));

		assertEquals(true, json(LIST, "actionType", "delOneSdInterface", "id", id, "type", "ExcelToYigo20")
				.get("result"));
		assertEquals(null, record("listed"));
	}

	/** The generated interface builds (build_run of interfaceManageController.do): a file for each service. */
	void builds(String interfaceName, String... services) throws Exception {
		String interfaceId = (String) dao.findIntercaceByName(null, interfaceName).get("id");
		assertEquals("生成配置文件成功<br>", console("interfaceManageController.do", "actionType", "build_run",
				"interfaceList", JSONUtil.toJson(List.of(Map.of("id", interfaceId, "text", interfaceName)))));
		for (String service : services.length == 0 ? new String[] { interfaceName } : services) {
			assertTrue(new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT, interfaceName + "/" + service
					+ ".bokedee.xml").isFile(), service);
		}
	}

	/** The built interface loads and starts as the run manager starts it (and runs until done, 20 s at most). */
	void loads(String interfaceName, Callable<Boolean>... done) throws Exception {
		contexts.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
		contexts.setFileExt("xml");
		contexts.loadNewIntegrationContext();
		assertTrue(contexts.start(interfaceName));
		try {
			for (int i = 0; done.length > 0 && !done[0].call(); i++) {
				assertTrue(i < 200, interfaceName + " did not finish");
				Thread.sleep(100);
			}
		} finally {
			contexts.stop(interfaceName);
		}
	}

	/** A wizard's record saved, its interface generated; the answer of createInterfaceJsonFile. */
	Map wizard(String path, String save, String type, String name, Map data) throws Exception {
		Map saved = json(path, "actionType", save, "data", JSONUtil.toJson(Map.of("type", type, "text", name,
				"description", "", "data", data)));
		assertEquals(true, saved.get("result"), String.valueOf(saved.get("data")));
		return json(path, "actionType", "createInterfaceJsonFile", "id", (String) record(name).get("id"));
	}

	@Test
	void excelToErp() throws Exception {
		json(EXCEL, "actionType", "updateSdInterfaceExcelToYigo20", "data", JSONUtil.toJson(excelRecord("excel",
				"excelorders")));
		String id = (String) record("excel").get("id");
		assertEquals(true, json(EXCEL, "actionType", "createInterfaceJsonFile", "id", id).get("result"));
		assertTrue(record("excel").containsKey("interfaces"));
		builds("excel");
		String xml = FileUtils.readFileToString(new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT,
				"excel/excel.bokedee.xml"), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<property name=\"requestChannelName\" value=\"excelorders\"/>"));
		assertTrue(xml.contains("<entry key=\"yigoUrl\" value=\"" + erpUrl() + "\"/>"));
		// it runs: the sheet's rows posted to the ERP
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			Sheet sheet = book.createSheet("orders");
			sheet.createRow(0).createCell(0).setCellValue("No");
			sheet.createRow(1).createCell(0).setCellValue("E1");
			book.write(file);
		}
		loads("excel", () -> new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.excelorders").handleRequestMessage(MessageBuilder.withPayload(
						Map.of("interfacefile", file.toByteArray())).build()) != null);
		assertTrue(bills().contains("\"NO\":\"E1\""), bills());
	}

	/** Excel → ERP through a dispatching service: the posting service reads the bill's status from the bill's own table. */
	@Test
	void excelToErpDispatched() throws Exception {
		Map data = new HashMap((Map) excelRecord("exceldispatch", "exceldispatch").get("data"));
		data.putAll(map("dispatchVM", "true", "statusCanUpdate", "0,1", "dataSourceId", dataSource("excelstatus",
				"org.apache.commons.dbcp.BasicDataSource")));
		assertEquals(true, wizard(EXCEL, "updateSdInterfaceExcelToYigo20", "ExcelToYigo20", "exceldispatch", data).get(
				"result"));
		builds("exceldispatch", "exceldispatch", "exceldispatch_process");
		String process = FileUtils.readFileToString(new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT,
				"exceldispatch/exceldispatch_process.bokedee.xml"), StandardCharsets.UTF_8);
		assertTrue(process.contains("from ORD_HEAD where"), process);
	}

	/** The middle-table lookups on H2: a table's columns (the table → ERP wizard) and a SELECT's (SQL → Excel). */
	@Test
	void tableAndSqlLookups() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:mid;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().execute("create table MID_HEAD(NO varchar(10), BOKEDEEID varchar(32), "
					+ "BOKEDEEFLAG int, BOKEDEEERRORMSG varchar(200))");
			c.createStatement().execute("create table MID_BAD(NO varchar(10))");
		}
		String ds = dataSource("mid", "org.apache.commons.dbcp2.BasicDataSource");

		String table = "interfaceSimpleConfigTableToYigo20Controller.do";
		List<Map> columns = (List) json(table, "actionType", "getColumnsBySql", "id", ds, "sql", "MID_HEAD",
				"firstSql", "MID_HEAD").get("data");
		assertEquals(List.of("NO", "BOKEDEEID", "BOKEDEEFLAG", "BOKEDEEERRORMSG"), columns.stream().map(m -> m.get(
				"value")).collect(Collectors.toList()));
		Map bad = json(table, "actionType", "getColumnsBySql", "id", ds, "sql", "MID_BAD", "firstSql", "MID_BAD");
		assertEquals(false, bad.get("result"));
		assertEquals("中间表主表[MID_BAD]中必须包含数据库字段[bokedeeid,bokedeeflag,bokedeeerrormsg]", bad.get("data"));
		// a detail SELECT whose payload has no "=" before it
		columns = (List) json(table, "actionType", "getColumnsBySql", "id", ds, "sql",
				"select NO from MID_HEAD where NO in (#[map-payload:NO])", "firstSql", "select * from MID_HEAD").get("data");
		assertEquals(List.of("NO"), columns.stream().map(m -> m.get("value")).collect(Collectors.toList()));

		columns = (List) json("interfaceSqlToExcelController.do", "actionType", "getColNamesBySelectSql", "id", ds,
				"sql", "select NO, BOKEDEEFLAG from MID_HEAD where NO = #[map-payload:no]").get("data");
		assertEquals(List.of("NO", "BOKEDEEFLAG"), columns.stream().map(m -> m.get("colName")).collect(Collectors
				.toList()));
		columns = (List) json("interfaceSqlToExcelController.do", "actionType", "getColNamesBySelectSql", "id", ds,
				"sql", "select NO from MID_HEAD where NO in (#[map-payload:no])").get("data");
		assertEquals(List.of("NO"), columns.stream().map(m -> m.get("colName")).collect(Collectors.toList()));
	}

	/** XML → ERP: the save renders the XML the interface takes and its Smooks binding, which reads that XML. */
	@Test
	void xmlToErp() throws Throwable {
		Map data = map("inboundType", "VM", "path", "xmlorders", "yigoUrl", erpUrl(), "yigoKey", "orderForm",
				"billTable", "Head,Line", "billDbTable", "ORD_HEAD,ORD_LINE", "Head_store", List.of(Map.of("key", "NO",
						"dataType", "Varchar", "primaryKey", "true")), "Line_store", List.of(Map.of("key", "QTY",
								"dataType", "Integer")));
		String xml = (String) json("interfaceSimpleConfigXmlToYigo20Controller.do", "actionType",
				"updateSdInterfaceByIdAndType_2", "data", JSONUtil.toJson(Map.of("type", "XmlToYigo20", "text", "xml",
						"description", "", "data", data))).get("xmlData");
		Map fields = dao.findSdInterfaceByIdAndType((String) record("xml").get("id"), "XmlToYigo20");
		Map<String, Object> binding = Map.of("transformerName", "smooks", "configData", fields.get("smooksConfig"),
				"javaResultBeanId", "orderForm_dees");
		assertEquals(List.of(Map.of("NO", "String", "Line", List.of(Map.of("QTY", "Int")))), new SmooksWithXmlSample().execute(
				new MessageProxy(MessageBuilder.withPayload(xml.getBytes(StandardCharsets.UTF_8)).build(),
						new PropertiesObject()), binding));

		assertEquals(true, json("interfaceSimpleConfigXmlToYigo20Controller.do", "actionType",
				"createInterfaceJsonFile", "id", (String) record("xml").get("id")).get("result"));
		builds("xml");
		// it runs: the bill in the XML posted to the ERP
		String bill = xml.replace(">String<", ">X9<").replace(">Int<", ">7<");
		loads("xml", () -> new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.xmlorders").handleRequestMessage(MessageBuilder.withPayload(
						bill.getBytes(StandardCharsets.UTF_8)).build()) != null);
		assertTrue(bills().contains("\"NO\":\"X9\""), bills());
		assertTrue(bills().contains("\"QTY\":\"7\""), bills());
	}

	/** SQL → Excel: a SELECT on a DBCP data source, answered over HTTP and written to an Excel file. */
	@Test
	void sqlToExcel() throws Exception {
		String sql = "interfaceSqlToExcelController.do";
		Map record = Map.of("type", "SqlToExcel", "text", "sqlexcel", "description", "", "data", map("dataSourceId",
				dataSource("dbcp2", "org.apache.commons.dbcp2.BasicDataSource"), "inboundType", "Http"));
		assertEquals("不能设置XA数据源!", json(sql, "actionType", "updateSdInterfaceSqlToExcel", "data", JSONUtil
				.toJson(record)).get("data"));
		Map data = map("dataSourceId", dataSource("dbcp", "org.apache.commons.dbcp.BasicDataSource"), "inboundType",
				"Http", "httppath", "sqlexcel", "vmpath", "sqlexcelvm", "outboundType", "File", "path", WORK.getPath()
						+ "/excel", "sheetName", "orders", "sheetStartLine", "1", "sheetTitle", "0", "excelType", "2007",
				"selectSql", "select NO from MID_HEAD", "colNamesMapping", List.of(Map.of("colName", "No",
						"dbColumnName", "NO")));
		assertEquals(true, json(sql, "actionType", "updateSdInterfaceSqlToExcel", "data", JSONUtil.toJson(Map.of(
				"type", "SqlToExcel", "text", "sqlexcel", "description", "", "data", data))).get("result"));
		assertEquals(true, json(sql, "actionType", "createInterfaceJsonFile", "id", (String) record("sqlexcel").get(
				"id")).get("result"));
		builds("sqlexcel");
	}

	/** ERP → Excel: the ERP tables read on a DBCP data source into an Excel file, marked in a transaction. */
	@Test
	void erpToExcel() throws Exception {
		Map data = map("dataSourceId", dataSource("erpdb", "org.apache.commons.dbcp.BasicDataSource"), "inboundType",
				"VM", "vmpath", "erpexcel", "tableType", "Bill", "outboundType", "File", "path", WORK.getPath()
						+ "/erpexcel", "billTable", "Head", "billDbTable", "ERP_HEAD", "Head_store", List.of(Map.of(
								"dbColumnName", "NO", "key", "no", "dicTable", "", "colName", "No", "caption", "No")),
				"sheetName", "bills", "sheetStartLine", "2", "sheetTitle", "1", "excelType", "2007", "updateSql",
				"update ERP_HEAD set DONE = 1 where OID = #[map-payload:id]");
		String erp = "interfaceYigo2ToExcelController.do";
		assertEquals(true, json(erp, "actionType", "updateSdInterfaceYigo2ToExcel", "data", JSONUtil.toJson(Map.of(
				"type", "Yigo2ToExcel", "text", "erpexcel", "description", "", "data", data))).get("result"));
		assertEquals(true, json(erp, "actionType", "createInterfaceJsonFile", "id", (String) record("erpexcel").get(
				"id")).get("result"));
		builds("erpexcel");
		loads("erpexcel");
	}
	/** XML → ERP generated again: the new service takes the old one's place; a generation that fails keeps it. */
	@Test
	void xmlToErpGeneratedAgain() throws Exception {
		String path = "interfaceSimpleConfigXmlToYigo20Controller.do";
		json(path, "actionType", "updateSdInterfaceByIdAndType_2", "data", JSONUtil.toJson(Map.of("type", "XmlToYigo20",
				"text", "xmlagain", "description", "", "data", map("inboundType", "VM", "path", "xmlagain", "yigoUrl",
						erpUrl(), "yigoKey", "orderForm", "billTable", "Head", "billDbTable", "ORD_HEAD", "Head_store",
						List.of(Map.of("key", "NO", "dataType", "Varchar", "primaryKey", "true"))))));
		String id = (String) record("xmlagain").get("id");
		assertEquals(true, json(path, "actionType", "createInterfaceJsonFile", "id", id).get("result"));
		assertEquals(true, json(path, "actionType", "createInterfaceJsonFile", "id", id).get("result"));
		String interfaceId = (String) dao.findIntercaceByName(null, "xmlagain").get("id");
		List<Map> services = dao.findAllServiceList(interfaceId);
		assertEquals(1, services.size());
		assertEquals(List.of(services.get(0).get("id")), ((Map) record("xmlagain").get("interfaces")).get(interfaceId));
		Map flow = dao.findServiceMessageProcessor(interfaceId, (String) services.get(0).get("id"));

		// the record loses its table names: the generation fails and the service stays
		Map fields = dao.findSdInterfaceByIdAndType(id, "XmlToYigo20");
		fields.remove("billDbTable");
		dao.saveOrUpdateSdInterfaceInfo(map("id", id, "type", "XmlToYigo20", "data", fields));
		assertEquals(false, json(path, "actionType", "createInterfaceJsonFile", "id", id).get("result"));
		assertEquals(services, dao.findAllServiceList(interfaceId));
		assertEquals(flow, dao.findServiceMessageProcessor(interfaceId, (String) services.get(0).get("id")));
	}

	/** Custom XML → ERP: the binding of the XML the user drew (a list of orders, each with its lines). */
	@Test
	void customXmlToErp() throws Throwable {
		String tree = JSONUtil.toJson(List.of(tree("Orders", tree("Order", tree("NO"), tree("Lines", tree("Line",
				tree("QTY")))))));
		Map data = map("treestore", tree, "inboundType", "VM", "path", "customorders", "yigoUrl", erpUrl(), "yigoKey",
				"orderForm", "billTable", "Head,Line", "billDbTable", "ORD_HEAD,ORD_LINE", "Head_store", List.of(Map.of(
						"key", "NO", "dataType", "Varchar", "primaryKey", "true", "class", "String"), Map.of("key",
								"Orders", "class", "List", "dataType", "List")), "Line_store", List.of(Map.of("key", "QTY", "dataType",
										"Integer", "class", "Integer")));
		String path = "interfaceSimpleConfigCustomedXmlToYigo20Controller.do";
		Map created = wizard(path, "updateSdInterfaceByIdAndType", "CustomedXmlToYigo20", "customxml", data);
		assertEquals(true, created.get("result"), String.valueOf(created.get("data")));
		Map fields = dao.findSdInterfaceByIdAndType((String) record("customxml").get("id"), "CustomedXmlToYigo20");
		String xml = "<Orders><Order><NO>A1</NO><Lines><Line><QTY>2</QTY></Line><Line><QTY>3</QTY></Line></Lines>"
				+ "</Order><Order><NO>A2</NO></Order></Orders>";
		assertEquals(List.of(Map.of("NO", "A1", "Line", List.of(Map.of("QTY", "2"), Map.of("QTY", "3"))), Map.of("NO",
				"A2", "Line", List.of())), new SmooksWithXmlSample().execute(new MessageProxy(MessageBuilder
						.withPayload(xml).build(), new PropertiesObject()), Map.of("transformerName", "smooks",
								"configData", fields.get("smooksConfig"), "javaResultBeanId", "Heads")));
		builds("customxml");
		// it runs: the orders read, their fixed fields added, their keys the ERP's, posted to the ERP
		loads("customxml", () -> new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.customorders").handleRequestMessage(MessageBuilder
						.withPayload(xml).build()) != null);
		assertTrue(bills().contains("\"QTY\":\"3\""), bills());
		assertTrue(bills().contains("\"NO\":\"A2\""), bills());
	}

	/** Custom XML → ERP with three levels that hold elements: the list, the bill and its lines. */
	@Test
	void customXmlThreeLevels() throws Throwable {
		String tree = JSONUtil.toJson(List.of(tree("Orders", tree("Order", tree("NO"), tree("Line", tree("QTY"))))));
		Map data = map("treestore", tree, "inboundType", "VM", "path", "customthree", "yigoUrl", erpUrl(), "yigoKey",
				"orderForm", "billTable", "Head,Line", "billDbTable", "ORD_HEAD,ORD_LINE", "Head_store", List.of(Map.of(
						"key", "NO", "dataType", "Varchar", "class", "String"), Map.of("key", "Orders", "class", "List",
								"dataType", "List")), "Line_store", List.of(Map.of("key", "QTY", "dataType", "Integer",
										"class", "Integer")));
		assertEquals(true, json("interfaceSimpleConfigCustomedXmlToYigo20Controller.do", "actionType",
				"updateSdInterfaceByIdAndType", "data", JSONUtil.toJson(Map.of("type", "CustomedXmlToYigo20", "text",
						"customthree", "description", "", "data", data))).get("result"));
		Map fields = dao.findSdInterfaceByIdAndType((String) record("customthree").get("id"), "CustomedXmlToYigo20");
		String xml = "<Orders><Order><NO>A1</NO><Line><QTY>2</QTY></Line><Line><QTY>3</QTY></Line></Order>"
				+ "<Order><NO>A2</NO></Order></Orders>";
		assertEquals(List.of(Map.of("NO", "A1", "Line", List.of(Map.of("QTY", "2"), Map.of("QTY", "3"))), Map.of("NO",
				"A2", "Line", List.of())), new SmooksWithXmlSample().execute(new MessageProxy(MessageBuilder
						.withPayload(xml).build(), new PropertiesObject()), Map.of("transformerName", "smooks",
								"configData", fields.get("smooksConfig"), "javaResultBeanId", "Heads")));
	}

	static Map tree(String text, Map... children) {
		return Map.of("text", text, "children", List.of(children));
	}

	/**
	 * Table → ERP: a middle table polled (JDBC inbound) with its detail rows and each row dispatched to the service
	 * that posts it, its columns MID_NO, SUPPLIER and the detail's MAT under the ERP's fields NO, Vendor and Material;
	 * a bill whose status in the ERP may not be updated is marked as failed.
	 */
	@Test
	void tableToErp() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:mid;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().execute("create table MID_ORD(MID_NO varchar(10), SUPPLIER varchar(10), BOKEDEEID varchar(32), "
					+ "BOKEDEEFLAG int, BOKEDEEERRORMSG varchar(200)); create table MID_LINE(BOKEDEEID varchar(32), MAT varchar(10))");
			c.createStatement().execute("create table ORD_HEAD(NO varchar(10), STATUS int); insert into ORD_HEAD values('T2', 9)");
		}
		String ds = dataSource("midorders", "org.apache.commons.dbcp.BasicDataSource");
		Map data = map("midDataSourceId", ds, "dataSourceId", ds, "autoRun", "false", "pollingFrequency", "1",
				"yigoUrl", erpUrl(), "yigoKey", "orderForm", "billTable", "Head,Line", "billDbTable", "ORD_HEAD,ORD_LINE", "Head_sql",
				"MID_ORD", "Line_sql", "MID_LINE", "statusCanUpdate", "0,1", "Head_store", List.of(Map.of("key", "NO", "midKey", "MID_NO",
						"primaryKey", "true", "dicTable", "", "fieldType", "Varchar", "caption", "No"), Map.of("key", "Vendor", "midKey",
								"SUPPLIER", "dicTable", "", "fieldType", "Varchar")), "Line_store", List.of(Map.of("key", "Material",
										"midKey", "MAT", "dicTable", "", "fieldType", "Varchar")));
		assertEquals(true, wizard("interfaceSimpleConfigTableToYigo20Controller.do", "updateSdInterfaceTableToYigo20",
				"TableToYigo20", "tableerp", data).get("result"));
		builds("tableerp", "tableerp_loop", "tableerp_process");
		String loop = FileUtils.readFileToString(new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT,
				"tableerp/tableerp_loop.bokedee.xml"), StandardCharsets.UTF_8);
		assertTrue(loop.contains("select * from MID_ORD where bokedeeflag = 0"));

		// it runs: the row polled is dispatched to the posting service, marked, and posted to the ERP
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:mid;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().execute("insert into MID_ORD values('T1', 'S1', 'b1', 0, null), ('T2', 'S2', 'b2', 0, null); "
					+ "insert into MID_LINE values('b1', 'M-40')");
			loads("tableerp", () -> bills().contains("\"NO\":\"T1\"") && flag(c, "T2") == 20);
			assertTrue(bills().contains("\"Vendor\":\"S1\"") && bills().contains("\"Material\":\"M-40\""), bills());
			assertEquals(1, flag(c, "T1"));
			// the failed row keeps the error's text
			ResultSet rs = c.createStatement().executeQuery("select BOKEDEEERRORMSG from MID_ORD where MID_NO = 'T2'");
			assertTrue(rs.next() && rs.getString(1) != null && !rs.getString(1).isEmpty());
		}
		assertFalse(bills().contains("T2"));
		// of several bills in one payload, the refusal names only the bill refused
		List twoBills = List.of(map("NO", "T1"), map("NO", "T2", "bokedee_xml2yigo_currentstatus", 9));
		assertEquals("单据[NO=T2]的状态为[9]无法更新", assertThrows(RuntimeException.class, () -> new CheckCanUpdateStatusTransformer()
				.execute(new MessageProxy(MessageBuilder.withPayload(twoBills).build(), new PropertiesObject()), Map.of(
						"statusCanUpdate", "0,1", "primaryKeys", ObjectEncodingHelper.toXStream(new ArrayList<>(List.of("NO"))))))
				.getMessage());
		// its failed run lies where the retry, the log browser and the jobs read it
		assertTrue(new File(DeployConstant.LOG_RUNTIMELOG_PATH, "tableerp/tableerp_process/" + new SimpleDateFormat(
				"yyyyMMdd").format(new Date())).list().length > 0);
	}

	/** Table → ERP into an interface with a service of its own: a generation that fails removes only its own services. */
	@Test
	void tableToErpFailedKeepsOtherServices() throws Exception {
		String interfaceId = (String) dao.saveOrUpdateInterface(map("text", "keep")).get("id");
		dao.saveOrUpdateServices(interfaceId, List.of(map("text", "keepme")), null);
		// no billDbTable: the services are saved, their flows cannot be made
		Map data = map("midDataSourceId", "", "autoRun", "false", "billTable", "Head", "Head_sql", "MID_ORD");
		String path = "interfaceSimpleConfigTableToYigo20Controller.do";
		assertEquals(true, json(path, "actionType", "updateSdInterfaceTableToYigo20", "data", JSONUtil.toJson(Map.of(
				"type", "TableToYigo20", "text", "tablekeep", "description", "", "data", data))).get("result"));
		assertEquals(false, json(path, "actionType", "createInterfaceJsonFile", "id", (String) record("tablekeep").get(
				"id"), "interfaceId", interfaceId).get("result"));
		assertEquals(List.of("keepme"), dao.findAllServiceList(interfaceId).stream().map(m -> ((Map) m).get("text"))
				.collect(Collectors.toList()));
	}

	/** What the ERP stand-in was sent. */
	static String bills() throws IOException {
		File[] bills = new File(WORK, "erp/bills").listFiles();
		StringBuilder all = new StringBuilder();
		for (File bill : bills == null ? new File[0] : bills) {
			all.append(FileUtils.readFileToString(bill, StandardCharsets.UTF_8));
		}
		return all.toString();
	}

	static int flag(Connection c, String no) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("select BOKEDEEFLAG from MID_ORD where MID_NO = '" + no + "'");
		return rs.next() ? rs.getInt(1) : -1;
	}

	/**
	 * ERP → table: each bill read, written to the middle table and marked in the ERP table in one XA
	 * transaction (under Narayana) over the XA data source: a bill whose mark fails leaves no row.
	 */
	@Test
	void erpToTable() throws Exception {
		String path = "interfaceSimpleConfigYigo2ToTableController.do";
		String dbcp = dataSource("plain", "org.apache.commons.dbcp.BasicDataSource");
		String xa = dataSource("xa", "org.enhydra.jdbc.standard.StandardXADataSource");
		Map data = map("dataSourceId", dbcp, "midDataSourceId", xa);
		assertEquals("必须设置XA数据源!", json(path, "actionType", "updateSdInterfaceTableToYigo2", "data", JSONUtil
				.toJson(Map.of("type", "Yigo2ToTable", "text", "erptable", "description", "", "data", data))).get(
						"data"));
		data = map("dataSourceId", xa, "midDataSourceId", xa, "inboundType", "Http", "httppath", "erptable",
				"tableType", "Bill", "midTable", "MID_BILL", "midTableData", Map.of("MID_BILL", Map.of("billTable",
						"Head", "billDbTable", "ERP_BILL", "Head", List.of(Map.of("midKey", "NO", "dbColumnName", "NO",
								"key", "NO", "dicTable", "")))), "updateSql", "update ERP_BILL set DONE = 1 where OID = "
										+ "#[map-payload:oid]");
		assertEquals(true, wizard(path, "updateSdInterfaceTableToYigo2", "Yigo2ToTable", "erptable", data).get(
				"result"));
		builds("erptable", "erptable", "erptable_process");

		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:mid;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().execute("create table MID_BILL(NO varchar(10)); create table ERP_BILL(OID int, NO "
					+ "varchar(10), DONE int default 0 check (DONE = 0 or NO <> 'BAD')); insert into ERP_BILL(OID, NO) "
					+ "values(1, 'B1'), (2, 'BAD')");
			loads("erptable", () -> {
				new RmiOutboundGateway("rmi://localhost:" + RMI_PORT + "/com.vellelia.dee.integration.rmiGateway.erptable")
						.handleRequestMessage(MessageBuilder.withPayload("go").build());
				return true;
			});
			ResultSet rs = c.createStatement().executeQuery("select NO from MID_BILL");
			assertTrue(rs.next());
			assertEquals("B1", rs.getString(1));
			assertFalse(rs.next());
			rs = c.createStatement().executeQuery("select DONE from ERP_BILL order by OID");
			assertTrue(rs.next() && rs.getInt(1) == 1 && rs.next() && rs.getInt(1) == 0);
		}
	}

	/** ERP → table over three tables: each table joined to the one before it on a condition of its own. */
	@Test
	void erpToTableJoins() throws Exception {
		String xa = dataSource("xajoin", "org.enhydra.jdbc.standard.StandardXADataSource");
		Map data = map("dataSourceId", xa, "midDataSourceId", xa, "inboundType", "Http", "httppath", "erpjoin",
				"tableType", "Bill", "midTable", "MID_JOIN", "midTableData", Map.of("MID_JOIN", Map.of("billTable",
						"Head,Line,Sub", "billDbTable", "J_HEAD,J_LINE,J_SUB", "Head", List.of(Map.of("midKey", "NO",
								"dbColumnName", "NO", "key", "NO", "dicTable", "")), "Line", List.of(Map.of("midKey",
										"QTY", "dbColumnName", "QTY", "key", "QTY", "dicTable", "")), "Sub", List.of(Map.of(
												"midKey", "LOT", "dbColumnName", "LOT", "key", "LOT", "dicTable", "")))),
				"updateSql", "update J_HEAD set DONE = 1 where OID = #[map-payload:oid]");
		assertEquals(true, wizard("interfaceSimpleConfigYigo2ToTableController.do", "updateSdInterfaceTableToYigo2",
				"Yigo2ToTable", "erpjoin", data).get("result"));
		builds("erpjoin", "erpjoin", "erpjoin_process");
		String process = FileUtils.readFileToString(new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT,
				"erpjoin/erpjoin_process.bokedee.xml"), StandardCharsets.UTF_8);
		assertTrue(process.contains("from J_HEAD table1 left join J_LINE table2 on table1.oid=table2.soid left join "
				+ "J_SUB table3 on table2.oid=table3.soid "), process);
	}

	/** ERP → XML: the bills read, each made XML by its template and put on an FTP server, or written to a file. */
	@Test
	void erpToXml() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:mid;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().execute("create table ERP_HEAD(OID int, NO varchar(10)); insert into ERP_HEAD values(1, 'X1'), (2, 'X2')");
		}
		Map data = map("dataSourceId", dataSource("erpxml", "org.apache.commons.dbcp.BasicDataSource"), "inboundType",
				"VM", "vmpath", "erpxml", "tableType", "Bill", "outboundType", "FTP", "ftphost", "127.0.0.1", "ftpuser",
				"u", "ftppwd", "p", "billTable", "Head", "billDbTable", "ERP_HEAD", "cdata", "false", "Head_store", List
						.of(Map.of("dbColumnName", "NO", "key", "NO", "dicTable", "", "createOnElement",
								"Bills/Bill/No")));
		assertEquals(true, wizard("interfaceYigo2ToXmlController.do", "updateSdInterfaceYigo2ToXml", "Yigo2ToXml",
				"erpxml", data).get("result"));
		// the FTP server on a free port: the wizard's connector (port 21) edited in the console to point at it
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		Listener listener = lf.createListener();
		factory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(new File(WORK, "ftp").getPath());
		user.setAuthorities(List.of(new WritePermission()));
		new File(WORK, "ftp").mkdirs();
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			Map connector = new HashMap((Map) dao.findPublicDeployList("Connector.json").stream().filter(m -> "erpxml_process_Yigo2Xml_Ftp"
					.equals(((Map) m).get("text"))).findFirst().get());
			String ftpData = JSONUtil.toJson(map("host", "127.0.0.1", "port", listener.getPort(), "username", "u", "password", "p"));
			connector.remove("data");
			assertEquals("success", console("interfaceInfoSaveController.do", "actionType", "updatePdConnector", "head",
					JSONUtil.toJson(connector), "data", ftpData));
			builds("erpxml", "erpxml", "erpxml_process");
			AtomicBoolean sent = new AtomicBoolean(); // one run, its two bills put in the same second
			loads("erpxml", () -> (sent.getAndSet(true) || new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
					+ "/com.vellelia.dee.integration.rmiGateway.erpxml").handleRequestMessage(MessageBuilder.withPayload(
							"go").build()) != null) && new File(WORK, "ftp").list().length > 1);
		} finally {
			ftp.stop();
		}
		// both bills of the same second arrive, each in a file of its own
		assertEquals(List.of("<Bills><Bill><No>X1</No></Bill></Bills>", "<Bills><Bill><No>X2</No></Bill></Bills>"),
				FileUtils.listFiles(new File(WORK, "ftp"), null, false).stream().map(f -> readXml(f)).sorted().collect(
						Collectors.toList()));
		// generated again with another FTP user: the wizard's connector takes it
		String id = (String) record("erpxml").get("id");
		Map fields = dao.findSdInterfaceByIdAndType(id, "Yigo2ToXml");
		fields.put("ftpuser", "u2");
		dao.saveOrUpdateSdInterfaceInfo(map("id", id, "type", "Yigo2ToXml", "data", fields));
		assertEquals(true, json("interfaceYigo2ToXmlController.do", "actionType", "createInterfaceJsonFile", "id", id)
				.get("result"));
		Map connector = (Map) dao.findPublicDeployList("Connector.json").stream().filter(m -> "erpxml_process_Yigo2Xml_Ftp"
				.equals(((Map) m).get("text"))).findFirst().get();
		assertEquals("u2", JSONUtil.fromJsonToMap((String) connector.get("data")).get("username"));

		data.putAll(map("dataSourceId", dataSource("erpxmlfile", "org.apache.commons.dbcp.BasicDataSource"), "vmpath",
				"erpxmlfile", "outboundType", "File", "textfieldpath", WORK.getPath() + "/xml"));
		assertEquals(true, wizard("interfaceYigo2ToXmlController.do", "updateSdInterfaceYigo2ToXml", "Yigo2ToXml",
				"erpxmlfile", data).get("result"));
		builds("erpxmlfile");
		loads("erpxmlfile", () -> new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.erpxmlfile").handleRequestMessage(MessageBuilder.withPayload(
						"go").build()) != null);
		assertEquals(List.of("<Bills><Bill><No>X1</No></Bill></Bills>", "<Bills><Bill><No>X2</No></Bill></Bills>"),
				FileUtils.listFiles(new File(WORK, "xml"), new String[] { "xml" }, true).stream().map(f -> readXml(f))
						.sorted().collect(Collectors.toList()));
	}

	static String readXml(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8).replaceAll("\\s", "");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * interfaceYuController.do, type Http_Json2Erp: JSON received on a VM channel is kept in a table, a
	 * poller hands each row to the service that posts it to the ERP and writes the answer back.
	 */
	@Test
	void jsonToErp() throws Exception {
		Map data = map("dataSourceId", dataSource("yu", "org.apache.commons.dbcp.BasicDataSource"), "erp_url",
				erpUrl(), "erp_formKey", "orderForm", "operation", "save", "tableName", "YU_ORDERS");
		Map created = wizard("interfaceYuController.do", "updateSdInterface", "Http_Json2Erp", "yu", data);
		assertEquals(true, created.get("result"), String.valueOf(created.get("data")));
		assertEquals(3, ((List) ((Map) record("yu").get("interfaces")).values().iterator().next()).size());
		builds("yu", "mis", "mid", "mii");

		// it runs: the JSON received is kept, polled, posted to the ERP and marked with the ERP's answer
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:mid;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().execute("create table YU_ORDERS(INDEXFIELD varchar(32), JSONSTRING varbinary(4000), "
					+ "EXECUTEFLAG int default 0, EXECUTEINFO varbinary(4000))");
			loads("yu", () -> {
				if (!bills().contains("J1")) {
					Object reply = ((org.springframework.messaging.Message) new RmiOutboundGateway("rmi://localhost:"
							+ RMI_PORT + "/com.vellelia.dee.integration.rmiGateway.yuMultiInvoke_Save").handleRequestMessage(
									MessageBuilder.withPayload(Map.of("bokedee_request_body", "[{\"NO\":\"J1\"}]"
											.getBytes(StandardCharsets.UTF_8))).build())).getPayload();
					assertTrue(String.valueOf(reply).contains("\"code\":\"s\""), String.valueOf(reply));
				}
				ResultSet rs = c.createStatement().executeQuery("select EXECUTEFLAG from YU_ORDERS");
				return rs.next() && rs.getInt(1) == 1;
			});
		}
		assertTrue(bills().contains("J1"));
	}
}
