package com.vellelia.dee.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.IntegrationRuntimeInit;
import com.vellelia.dee.integration.timingtask.taskjob.UserTokenCheck;
import com.vellelia.dee.web.account.Account;
import com.vellelia.dee.web.account.LoginManager;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The console's jobs through its controllers (with HttpFilter) on a fresh workspace. The licence
 * refuses on this machine: guarded actions show that refusal, and each job then goes on behind the
 * check.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@SpringBootTest(classes = DeeAutoConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ConsoleControllersTest {
	static final File WORK;
	static {
		try {
			WORK = Files.createTempDirectory("console").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		DeeDeployWork.getInstance().setWorkDir(WORK.getPath());
	}

	static final String SAVE = "interfaceInfoSaveController.do", USER = "userAndRoleController.do",
			PERMISSION = "interfacePermissionManagerController.do";

	@MockBean
	IntegrationRuntimeInit runtimeInit;
	@Autowired
	MockMvc mvc;
	@Autowired
	IDeployDataAccess dao;
	@Autowired
	ICoreDataAccess core;

	String token;

	@BeforeEach
	void signInAsAdmin() {
		token = TokenManager.getInstance().add(new LoginManager().findAccount("bokedee", adminPassword(), dao));
	}

	static String adminPassword() {
		return System.getProperty(LoginManager.ADMIN_PASSWORD_PROPERTY);
	}

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry settings) throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			int rmiPort = s.getLocalPort();
			settings.add("dee.properties[rmi_port]", () -> rmiPort);
		}
		settings.add("dee.properties[bokedee_workspace_config-root]", WORK::getPath);
	}

	String call(String path, String token, String... params) throws Exception {
		MockHttpServletRequestBuilder rb = post("/" + path);
		if (token != null) {
			rb.header("token", token);
		}
		for (int i = 0; i < params.length; i += 2) {
			rb.param(params[i], params[i + 1]);
		}
		return mvc.perform(rb).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	String console(String path, String... params) throws Exception {
		return call(path, token, params);
	}

	static String file(String path) throws IOException {
		File f = new File(WORK, "dee_Config/" + path);
		return f.isFile() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
	}

	/** saveInterface's own work after its licence check: the interface and its services. */
	Map<String, String> newInterface(String name, String... services) {
		Map itf = new HashMap(Map.of("text", name, "autoRun", "false", "responseTime", "600000", "startIndex", ""));
		dao.saveOrUpdateInterface(itf);
		List list = new ArrayList();
		for (String s : services) {
			list.add(new HashMap(Map.of("id", "", "text", s, "enable", "true", "recordMpLog", "false")));
		}
		dao.saveOrUpdateServicesByInterfaceName(dao.findAllInterfaceList(), name, list, core.findDefaultMessageProcessors());
		Map<String, String> ids = new HashMap<>();
		ids.put("interface", (String) itf.get("id"));
		for (Object s : dao.findAllServiceList((String) itf.get("id"))) {
			ids.put((String) ((Map) s).get("text"), (String) ((Map) s).get("id"));
		}
		return ids;
	}

	List<Map> flow(String interfaceId, String serviceId, String mode) {
		return dao.findMessageProcessorList(interfaceId, serviceId, mode);
	}

	// ------------------------------------------------------------------ sign-in

	@Test
	void signInUserInfoAndTokens() throws Exception {
		String lic = call(USER, null, "actionType", "licInfoVerify");
		assertNotEquals("success", lic);
		Map login = JSONUtil.fromJsonToMap(call(USER, null, "actionType", "login", "username", "bokedee", "password",
				adminPassword()));
		assertEquals("e", login.get("code"));
		assertEquals("登陆失败[" + lic + "]", login.get("msg"));

		// behind the check: the built-in administrator from the shipped setting
		LoginManager lm = new LoginManager();
		assertNotNull(adminPassword());
		assertNull(lm.findAccount("bokedee", adminPassword() + "x", dao));
		Map menu = JSONUtil.fromJsonToMap(console(USER, "actionType", "userinfo"));
		assertEquals("系统管理员", menu.get("name"));
		List<Map> sections = (List) menu.get("roles");
		assertEquals(8, sections.size());
		assertFalse(JSONUtil.toJson(sections).contains("configFileSync"));

		// the filter: no token, an unknown one, an idle one; the 5-minute check drops idle tokens
		assertTrue(call(USER, null, "actionType", "userinfo").contains("非法请求"));
		assertTrue(call(USER, "nope", "actionType", "userinfo").contains("登陆超时"));
		TokenManager.getInstance().get(token).setLoginTimes(System.currentTimeMillis() - 31 * 60 * 1000);
		assertTrue(console(USER, "actionType", "userinfo").contains("登陆超时"));
		assertNull(TokenManager.getInstance().get(token));
		Account idle = lm.findAccount("bokedee", adminPassword(), dao);
		String idleToken = TokenManager.getInstance().add(idle);
		idle.setLoginTimes(0);
		new UserTokenCheck().run();
		assertNull(TokenManager.getInstance().get(idleToken));

		String t = TokenManager.getInstance().add(lm.findAccount("bokedee", adminPassword(), dao));
		assertEquals("s", JSONUtil.fromJsonToMap(call(USER, t, "actionType", "logout")).get("code"));
		assertNull(TokenManager.getInstance().get(t));
	}

	// ------------------------------------------------------------------ operators and roles

	@Test
	void operatorsRolesAndTheirMenu() throws Exception {
		assertNotEquals("success", console(PERMISSION, "actionType", "findOperator"));
		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			// a role with the log menu only, and an operator holding it
			List logTree = List.of(core.allPermissionMap().get("log_manage"));
			assertEquals("success", console(PERMISSION, "actionType", "saveOrUpdateRole", "role",
					JSONUtil.toJson(Map.of("name", "logs", "permission", logTree))));
			String roleId = (String) dao.findRoleMap().keySet().iterator().next();
			assertEquals("success", console(PERMISSION, "actionType", "saveOrUpdateOperator", "operator", JSONUtil
					.toJson(Map.of("loginname", "ann", "password", "a1", "username", "Ann", "roles", List.of(roleId)))));
			assertTrue(file("userinfo/operator.json").contains("\"ann\""));
			assertEquals("用户名不可以是bokedee", console(PERMISSION, "actionType", "saveOrUpdateOperator", "operator",
					JSONUtil.toJson(Map.of("loginname", "bokedee", "password", "x"))));

			// the administrator's list stores the built-in account once
			List<Map> operators = JSONUtil.fromJson(console(PERMISSION, "actionType", "findOperator"), List.class);
			assertEquals(2, operators.size());
			assertTrue(file("userinfo/operator.json").contains("\"bokedee\""));
			String annId = (String) operators.stream().filter(o -> "ann".equals(o.get("loginname"))).findFirst().get()
					.get("id");
			assertEquals("原密码错误", console(PERMISSION, "actionType", "alterOperatorPassword", "id", annId,
					"oldPassword", "bad", "newPassword", "a2"));
			assertEquals("success", console(PERMISSION, "actionType", "alterOperatorPassword", "id", annId,
					"oldPassword", "a1", "newPassword", "a2"));

			// Ann signs in (behind the check) and sees the log menu only
			Account ann = new LoginManager().findAccount("ann", "a2", dao);
			Map menu = JSONUtil.fromJsonToMap(call(USER, TokenManager.getInstance().add(ann), "actionType", "userinfo"));
			List<Map> sections = (List) menu.get("roles");
			assertEquals(1, sections.size());
			assertEquals("Log", sections.get(0).get("name"));

			// the list shows no password; Ann's entry saved back from it keeps hers
			assertTrue(operators.stream().noneMatch(o -> o.containsKey("password")));
			Map annEntry = new HashMap(operators.stream().filter(o -> annId.equals(o.get("id"))).findFirst().get());
			annEntry.put("username", "Ann B");
			assertEquals("success", console(PERMISSION, "actionType", "saveOrUpdateOperator", "operator", JSONUtil
					.toJson(annEntry)));
			assertEquals("Ann B", new LoginManager().findAccount("ann", "a2", dao).getName());

			assertTrue(console(PERMISSION, "actionType", "findPermission", "id", roleId).contains("log_manage"));
			assertEquals(1, JSONUtil.fromJson(console(PERMISSION, "actionType", "findRole", "roles",
					JSONUtil.toJson(List.of(roleId))), List.class).size());
			assertEquals("success", console(PERMISSION, "actionType", "deletePermission", "id", annId, "type",
					"operator"));
			assertFalse(file("userinfo/operator.json").contains("\"ann\""));
		}
	}

	// ------------------------------------------------------------------ interfaces, services, nodes

	String node(String i, String s, String mode, String bigType, String smallType, String text, String upNode)
			throws Exception {
		return console(SAVE, "actionType", "saveProcessor", "interfaceId", i, "serviceId", s, "flowMode", mode,
				"bigType", bigType, "smallType", smallType, "text", text, "enable", "true", "isRef", "false", "upNode",
				upNode);
	}

	String grid(String i, String s, String processorId, Map attr) throws Exception {
		return console(SAVE, "actionType", "saveOrUpdatePropertyGrid", "attr", JSONUtil.toJson(attr), "text", JSONUtil
				.toJson(Map.of("interfaceId", i, "serviceId", s, "processorId", processorId, "flowMode", "正常流程")));
	}

	static List<Object> texts(List<Map> flow) {
		List<Object> texts = new ArrayList<>();
		flow.forEach(m -> texts.add(m.get("text")));
		return texts;
	}

	@Test
	void interfaceServiceAndNodeEditing() throws Exception {
		assertNotEquals("success", console(SAVE, "actionType", "saveInterface", "text", "refused", "services", "[]"));
		assertNull(dao.findIntercaceByName(null, "refused"));

		Map<String, String> ids = newInterface("orders", "receive");
		String i = ids.get("interface"), s = ids.get("receive");
		assertEquals(2, flow(i, s, "exception").size());

		assertEquals("success", node(i, s, "正常流程", "inbound", "Http", "in", null));
		String in = (String) flow(i, s, "normal").get(0).get("id");
		assertEquals("8080", flow(i, s, "normal").get(0).get("port"));
		assertEquals("success", node(i, s, "正常流程", "outbound", "File", "out", in));
		String out = (String) flow(i, s, "normal").get(1).get("id");
		assertEquals("路径是必填项", grid(i, s, in, Map.of("host", "127.0.0.1", "port", "8090", "request_channel", "")));
		assertEquals("success", grid(i, s, in, Map.of("host", "127.0.0.1", "port", "8090", "request_channel", "orders")));
		assertEquals("orders", flow(i, s, "normal").get(0).get("request_channel"));
		assertEquals("success", console(SAVE, "actionType", "changePort", "id", i, "text", "orders", "changePort", "9000"));
		assertEquals("9000", String.valueOf(flow(i, s, "normal").get(0).get("port")));
		assertEquals("8090", dao.findIntercaceById(i).get("oldPort"));

		assertEquals("success", console(SAVE, "actionType", "updateProcessor", "interfaceId", i, "serviceId", s,
				"flowMode", "正常流程", "id", out, "bigType", "outbound", "smallType", "File", "text", "archive",
				"enable", "true", "isRef", "false"));
		assertEquals("success", console(SAVE, "actionType", "copyMessageprocessor", "copyToInterfaceId", i,
				"copyToServiceId", s, "mpRename", "copy", "mpInfoJson", JSONUtil.toJson(Map.of("interfaceId", i,
						"serviceId", s, "processorId", out, "flowMode", "正常流程", "upNode", out))));
		assertEquals(List.of("in", "archive", "copy"), texts(flow(i, s, "normal")));
		assertEquals("success", console(SAVE, "actionType", "downTransformerItem", "interfaceId", i, "serviceId", s,
				"processorId", out, "type", "正常流程"));
		assertEquals(List.of("in", "copy", "archive"), texts(flow(i, s, "normal")));
		assertEquals("Inbound节点必须是第一位", console(SAVE, "actionType", "upTransformerItem", "interfaceId", i,
				"serviceId", s, "processorId", flow(i, s, "normal").get(1).get("id").toString(), "type", "正常流程"));
		assertEquals("success", console(SAVE, "actionType", "delProcessor", "interfaceId", i, "serviceId", s,
				"processorId", out));
		assertEquals(List.of("in", "copy"), texts(flow(i, s, "normal")));

		// the two fixed exception nodes stay where they are
		String fixed = (String) flow(i, s, "exception").get(1).get("id");
		assertEquals("异常流程固定节点无法操作", node(i, s, "exception", "outbound", "File", "x", fixed));
		assertEquals("异常流程固定节点无法操作", console(SAVE, "actionType", "delProcessor", "interfaceId", i, "serviceId",
				s, "processorId", fixed));
		console(SAVE, "actionType", "copyMessageprocessor", "copyToInterfaceId", i, "copyToServiceId", s, "mpRename",
				"third", "mpInfoJson", JSONUtil.toJson(Map.of("interfaceId", i, "serviceId", s, "processorId", fixed,
						"flowMode", "异常流程", "upNode", fixed)));
		String third = (String) flow(i, s, "exception").get(2).get("id");
		assertEquals("异常节点二位置固定无法替换", console(SAVE, "actionType", "upTransformerItem", "interfaceId", i,
				"serviceId", s, "processorId", third, "type", "异常流程"));
		assertEquals("异常流程固定节点无法操作", console(SAVE, "actionType", "upTransformerItem", "interfaceId", i,
				"serviceId", s, "processorId", fixed, "type", "异常流程"));

		// a built interface is not deleted; then its service and itself are
		File built = new File(WORK, "dee_Config/configs/orders");
		built.mkdirs();
		assertEquals("已经生成运行文件，请删除运行文件后再来删除接口", console(SAVE, "actionType", "delInterface",
				"interfaceId", i));
		FileUtils.deleteDirectory(built);
		assertEquals("success", console(SAVE, "actionType", "delService", "interfaceId", i, "serviceId", s));
		assertFalse(file("deployConfig/Interfaces/orders/Services.json").contains("receive"));
		assertEquals("success", console(SAVE, "actionType", "delInterface", "interfaceId", i));
		assertFalse(new File(WORK, "dee_Config/deployConfig/Interfaces/orders").exists());
	}

	// ------------------------------------------------------------------ shared entries and settings

	@Test
	void sharedEntriesMappingsAndSettings() throws Exception {
		String jdbc = JSONUtil.toJson(Map.of("bigType", "Connector", "smallType", "Jdbc", "text", "db"));
		assertEquals("Sql键值存在重复!", console(SAVE, "actionType", "savePdConnector", "head", jdbc, "data", JSONUtil
				.toJson(Map.of("queries", "[{\"key\":\"q\"},{\"key\":\"q\"}]"))));
		assertEquals("success", console(SAVE, "actionType", "savePdConnector", "head", jdbc, "data", JSONUtil.toJson(
				Map.of("queries", "[{\"key\":\"q1\"},{\"key\":\"q2\"}]"))));
		assertTrue(file("deployConfig/BaseConfig/Connector.json").contains("q2"));
		assertEquals("success", console(SAVE, "actionType", "savePdDataSource", "head", JSONUtil.toJson(Map.of(
				"bigType", "DataSource", "smallType", "org.apache.commons.dbcp2.BasicDataSource", "text", "ds")), "url",
				"${dbUrl}", "username", "sa"));
		assertTrue(file("deployConfig/BaseConfig/DataSource.json").contains("${dbUrl}"));
		assertEquals("success", console(SAVE, "actionType", "saveSpringBean", "head", JSONUtil.toJson(Map.of(
				"bigType", "SpringBean", "smallType", "java.util.ArrayList", "text", "bean"))));
		String bean = (String) ((Map) dao.findPublicDeployList("SpringBean.json").get(0)).get("id");
		assertEquals("success", console(SAVE, "actionType", "delPublicDeploy", "id", bean, "type", "SpringBean.json"));
		assertEquals("[]", file("deployConfig/BaseConfig/SpringBean.json").replaceAll("\\s", ""));

		assertEquals("success", console(SAVE, "actionType", "saveOrUpdateGlobalSource", "text", JSONUtil.toJson(List
				.of(Map.of("key", "dbUrl", "value", "jdbc:h2:mem:console")))));
		assertEquals("success", console(SAVE, "actionType", "testDsConnection", "url", "${dbUrl}", "username", "sa",
				"password", ""));
		assertNotEquals("success", console(SAVE, "actionType", "testDsConnection", "url", "jdbc:nothing:", "username",
				"sa", "password", ""));

		// a VM service mapped to a web service and a servlet; a new channel follows into both
		Map<String, String> ids = newInterface("mapped", "call");
		String i = ids.get("interface"), s = ids.get("call");
		node(i, s, "正常流程", "inbound", "VM", "vm", null);
		String vm = (String) flow(i, s, "normal").get(0).get("id");
		assertEquals("success", grid(i, s, vm, Map.of("request_channel", "orders")));
		assertEquals("success", console(SAVE, "actionType", "saveOrUpdateWSAMapping", "isAdd", "false", "text",
				JSONUtil.toJson(Map.of("interfaces", i, "services", s, "key", "ws"))));
		assertEquals("success", console(SAVE, "actionType", "saveOrUpdateSAMapping", "text", JSONUtil.toJson(Map.of(
				"id", "", "key", "sa", "interfaces", i, "services", s))));
		assertTrue(file("deployConfig/BaseConfig/PermissionSetting.json").replaceAll("\\s", "").contains(
				"\"allow\":false"));
		assertEquals("success", grid(i, s, vm, Map.of("request_channel", "orders2")));
		assertTrue(file("deployConfig/BaseConfig/ServletActionMapping.json").contains("orders2"));
		assertTrue(file("deployConfig/BaseConfig/WebServiceActionMapping.json").contains("orders2"));
		Map saMapping = (Map) dao.findPublicDeployList("ServletActionMapping.json").get(0);
		assertEquals("success", console(SAVE, "actionType", "deleteSAMapping", "id", (String) saMapping.get("id")));
		assertFalse(file("deployConfig/BaseConfig/ServletActionMapping.json").contains("orders2"));
		assertEquals("success", console(SAVE, "actionType", "saveOrUpdateVmFileImport", "text", JSONUtil.toJson(Map
				.of("interfaces", i, "services", s, "path", "in"))));
		assertTrue(file("deployConfig/BaseConfig/VmFileImport.json").contains(s));
		assertEquals("success", console(SAVE, "actionType", "saveOrUpdatePermissionSettings", "text", "[{\"key\":\"sa\",\"allow\":true}]"));
		assertTrue(file("deployConfig/BaseConfig/PermissionSetting.json").replaceAll("\\s", "").contains("\"allow\":true"));
		assertEquals("", console(SAVE, "actionType", "checkTransactionWithDS", "interfaceId", i, "serviceId", s));

		assertEquals("success", console(SAVE, "actionType", "saveOrUpdateSystemInfo", "projectName", "p",
				"projectDesc", "d", "logKeepDays", "30", "debugLogCompress", "false", "storageType", "2"));
		assertEquals("success", console(SAVE, "actionType", "updateLogKeepDays", "days", "7"));
		assertEquals("success", console(SAVE, "actionType", "updateDebugLogCompress", "data", "true"));
		Map config = dao.getSystemConfigMap();
		assertEquals("7", config.get("logKeepDays"));
		assertEquals("true", config.get("debugLogCompress"));
		assertTrue(file("configInfo.txt").contains("\"projectName\":\"p\""));
		assertEquals("success", console(SAVE, "actionType", "setSynAccept", "isAccept", "true"));
	}

	@Test
	void updateAndCopyBehindTheLicenceCheck() throws Exception {
		Map<String, String> ids = newInterface("source", "a", "b");
		String i = ids.get("interface"), a = ids.get("a");
		assertNotEquals("success", console(SAVE, "actionType", "copyService", "interfaceId", i, "serviceId", a,
				"copyToInterfaceId", i, "interfaceName", "source", "serviceRename", "c"));
		// an update of an id no interface has is refused, and no interface comes into being
		assertNotEquals("success", console(SAVE, "actionType", "updateInterface", "id", "unknown", "text", "ghost",
				"autoRun", "false", "services", "[]"));
		assertNull(dao.findIntercaceByName(null, "ghost"));
		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			// b is dropped and a renamed: its fixed exception nodes and error log path follow
			String services = JSONUtil.toJson(List.of(Map.of("id", a, "text", "a2", "enable", "true")));
			assertEquals("success", console(SAVE, "actionType", "updateInterface", "id", i, "text", "source",
					"autoRun", "false", "services", services));
			assertEquals(List.of("a2"), texts(dao.findAllServiceList(i)));
			List<Map> exception = flow(i, a, "exception");
			assertEquals(List.of("异常处理_a2", "记录错误日志到文件_a2"), texts(exception));
			assertTrue(exception.get(1).get("path_expression").toString().contains("'/source/a2/'"));

			assertEquals("success", console(SAVE, "actionType", "copyService", "interfaceId", i, "serviceId", a,
					"copyToInterfaceId", i, "interfaceName", "source", "serviceRename", "c"));
			assertEquals("success", console(SAVE, "actionType", "copyInterface", "id", i, "text", "copied",
					"services", "[]", "serviceFlag", "{}"));
			Map copied = dao.findIntercaceByName(null, "copied");
			List<Map> copies = dao.findAllServiceList((String) copied.get("id"));
			assertEquals(List.of("a2", "c"), texts(copies));
			// each copy's failed runs go to its own folder
			String c = (String) ((Map) dao.findAllServiceList(i).get(1)).get("id");
			assertTrue(flow(i, c, "exception").get(1).get("path_expression").toString().contains("'/source/c/'"));
			assertTrue(flow((String) copied.get("id"), (String) copies.get(0).get("id"), "exception").get(1).get(
					"path_expression").toString().contains("'/copied/a2/'"));

			// in one update c is dropped and a new service d added
			String copiedId = (String) copied.get("id"), kept = (String) copies.get(0).get("id");
			assertEquals("success", console(SAVE, "actionType", "updateInterface", "id", copiedId, "text", "copied",
					"autoRun", "false", "services", JSONUtil.toJson(List.of(Map.of("id", kept, "text", "a2", "enable",
							"true"), Map.of("id", "", "text", "d", "enable", "true")))));
			assertEquals(List.of("a2", "d"), texts(dao.findAllServiceList(copiedId)));

			// an update refused for a cited service leaves the interface as it was, name and all
			Map<String, String> cited = newInterface("cited", "x", "y");
			String citedId = cited.get("interface");
			assertEquals("success", console(SAVE, "actionType", "saveOrUpdateVmFileImport", "text", JSONUtil.toJson(Map
					.of("interfaces", citedId, "services", cited.get("y"), "path", "citedin"))));
			assertNotEquals("success", console(SAVE, "actionType", "updateInterface", "id", citedId, "text", "renamed",
					"autoRun", "false", "services", JSONUtil.toJson(List.of(Map.of("id", cited.get("x"), "text", "x",
							"enable", "true")))));
			assertEquals("cited", dao.findIntercaceById(citedId).get("text"));
			assertEquals(List.of("x", "y"), texts(dao.findAllServiceList(citedId)));
		}
	}

	@Test
	void workspaces() throws Exception {
		File other = Files.createTempDirectory("console-other").toFile();
		assertEquals("fail", console(SAVE, "actionType", "addWorkPath", "path", other.getPath() + "/none"));
		assertTrue(console(SAVE, "actionType", "addWorkPath", "path", other.getPath()).contains(other.getName()));
		try {
			assertEquals("success", console(SAVE, "actionType", "switchWP", "workPath", other.getPath()));
			assertEquals(other.getPath(), DeeDeployWork.getInstance().getWorkDir());
			assertTrue(new File(other, "dee_Config/deployConfig").isDirectory());
		} finally {
			DeeDeployWork.getInstance().setWorkDir(WORK.getPath());
		}
	}

	// ------------------------------------------------------------------ process data templates

	@Test
	void processDataTemplates() throws Exception {
		String tpl = "interfaceProcessDataTemplateController.do";
		assertTrue(console(tpl, "actionType", "findStandardTemplateList").contains("StartTxTransformer"));
		String id = console(tpl, "actionType", "addOrUpdateOneTemplate", "value", JSONUtil.toJson(Map.of("name",
				"archive", "data", "[{\"bigType\":\"outbound\",\"smallType\":\"File\",\"text\":\"save\"},"
				+ "{\"bigType\":\"outbound\",\"smallType\":\"File\",\"text\":\"keep\"}]")));
		assertTrue(console(tpl, "actionType", "findTemplateList").contains(id));

		Map<String, String> ids = newInterface("templated", "run");
		String i = ids.get("interface"), s = ids.get("run");
		// placed after a chosen node, in the template's order
		assertEquals("success", node(i, s, "正常流程", "inbound", "Http", "in", null));
		assertEquals("success", node(i, s, "正常流程", "custemtemplate", id, "", (String) flow(i, s, "normal").get(0).get("id")));
		assertEquals(List.of("in", "save_runCustom", "keep_runCustom"), texts(flow(i, s, "normal")));
		assertEquals("success", node(i, s, "正常流程", "custemtemplate", id, "", "请选择"));
		assertEquals("success", node(i, s, "正常流程", "standardtemplate", "transaction", "", "请选择"));
		List<Map> normal = flow(i, s, "normal");
		assertTrue(texts(normal).containsAll(List.of("save_runCustom", "开启事务")));
		assertTrue(JSONUtil.toJson(normal).contains("TransactionTransformer"));

		assertEquals("success", console(tpl, "actionType", "deleteTemplateListRecord", "id", id));
		assertFalse(file("deployConfig/BaseConfig/custemProcessTemplate.json").contains(id));
	}

	// ------------------------------------------------------------------ licence page

	@Test
	void licencePage() throws Exception {
		assertEquals("证书加载成功", console("licenseController.do", "actionType", "reloadLic"));
		String refusal = call(USER, null, "actionType", "licInfoVerify");
		assertNotEquals("success", refusal);
		assertEquals(refusal, console("licenseController.do", "actionType", "getLicInfo"));
	}
}
