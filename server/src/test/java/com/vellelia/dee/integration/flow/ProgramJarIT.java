package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.web.account.LoginManager;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.simpleDeploy.Table2Yigo2ServiceFlowMp;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The packaged program in a JVM of its own, its classes read from the jar's nested jars as
 * java -jar reads them, opened as the jar's manifest opens them (after mvn package: failsafe): a
 * JDBC poll on MariaDB and the console's data-source test with the driver only in extend_path, the
 * console's SOAP test tool against a local endpoint, the middle table → ERP wizard with mapped
 * columns, a generated SOAP endpoint compiles and answers, and DeeStop.do ends the program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramJarIT {

	/** The jar's program behind the licence check: the start's runner left out, the interfaces loaded. */
	public static class BehindTheLicence {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public static void main(String[] args) throws Exception {
			DeeDeployWork.getInstance().setWorkDir(System.getProperty("bokedee.workspace.config-root"));
			SpringApplication app = new SpringApplication(DeeAutoConfiguration.class);
			app.addInitializers(c -> c.addBeanFactoryPostProcessor(
					f -> ((BeanDefinitionRegistry) f).removeBeanDefinition("integrationRuntimeInit")));
			ConfigurableApplicationContext c = app.run(args);
			IntegrationContextManage icm = c.getBean(IntegrationContextManage.class);
			icm.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
			icm.setFileExt("xml");
			icm.loadNewIntegrationContext();
			IDeployDataAccess dao = c.getBean(IDeployDataAccess.class);
			// the console's login after its licence check: the token of the test's console calls
			System.out.println("-- token " + TokenManager.getInstance().add(new LoginManager().findAccount("bokedee",
					System.getProperty(LoginManager.ADMIN_PASSWORD_PROPERTY), dao)));
			// the middle table → ERP wizard's interface after its licence check (createInterfaceJsonFile):
			// the middle table's column MID_NO is the ERP's field NO
			Map fields = new HashMap(Map.of("midDataSourceId", "mid", "dataSourceId", "mid", "autoRun", "false", "yigoUrl",
					"http://127.0.0.1:1", "yigoKey", "orderForm", "billTable", "Head", "billDbTable", "ORD_HEAD", "Head_sql",
					"MID_ORD", "Head_store", List.of(Map.of("key", "NO", "midKey", "MID_NO", "primaryKey", "true", "dicTable", "",
							"fieldType", "Varchar", "caption", "No"))));
			Table2Yigo2ServiceFlowMp wizard = new Table2Yigo2ServiceFlowMp(c.getBean(BusinessDataProcess.class),
					c.getBean(ICoreDataAccess.class), dao);
			wizard.createJDBCConnector(fields, dao, "midtable");
			wizard.table2Yigo2InterService(fields, "midtable", "");
			try {
				System.out.println("-- wizard " + JSONUtil.toJson(wizard.table2Yigo2Mp(fields, "midtable", "", "midtable",
						wizard.getServiceList())));
			} catch (Exception e) {
				System.out.println("-- wizard " + e);
			}
			System.out.println("-- loaded --");
		}
	}

	@WebService(targetNamespace = "http://flows.test/")
	public static class Echo {
		public String echo(@WebParam(name = "action") String action, @WebParam(name = "data") String data) {
			return action + " got " + data;
		}
	}

	static final String DB = System.getProperty("dee.test.mariadb.url", "jdbc:mysql://127.0.0.1:3306/dee_test");
	static final String DB_USER = System.getProperty("dee.test.mariadb.user", "dee");
	static final String DB_PASSWORD = System.getProperty("dee.test.mariadb.password", "dee");

	static int port;
	static File out = new File("target/program-jar-it.log");
	static Process program;
	static Endpoint echo;
	static String echoWsdl;

	@BeforeAll
	static void startTheProgram() throws Exception {
		FlowJobsTest.deployGreeter();
		// a MariaDB table polled by a flow whose data source names MySQL's driver, a jar in extend_path alone
		try (Connection c = DriverManager.getConnection(DB, DB_USER, DB_PASSWORD); Statement s = c.createStatement()) {
			s.execute("drop table if exists PJ_POLLED");
			s.execute("create table PJ_POLLED(ID int primary key, FLAG int default 0)");
			s.execute("insert into PJ_POLLED(ID) values (1), (2)");
		}
		File ext = new File("target/program-jar-ext");
		ext.mkdirs();
		Files.copy(Paths.get(com.mysql.cj.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				ext.toPath().resolve("mysql-connector.jar"), StandardCopyOption.REPLACE_EXISTING);
		FlowJobsTest.deploy("Poll", "Read", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"Jdbc\"}",
				"<bean id=\"ds\" class=\"org.apache.commons.dbcp2.BasicDataSource\" destroy-method=\"close\">"
						+ "<property name=\"driverClassName\" value=\"com.mysql.cj.jdbc.Driver\"/><property name=\"url\" value=\"" + DB
						+ "\"/><property name=\"username\" value=\"" + DB_USER + "\"/><property name=\"password\" value=\"" + DB_PASSWORD
						+ "\"/></bean>\n<bean id=\"unread\" class=\"com.vellelia.dee.integration.jdbc.JdbcPollingChannelAdapter\">"
						+ "<constructor-arg ref=\"ds\"/><constructor-arg value=\"select ID from PJ_POLLED where FLAG = 0\"/>"
						+ "<property name=\"updateSql\" value=\"update PJ_POLLED set FLAG = 1 where ID in (:ID)\"/></bean>\n"
						+ "<int:inbound-channel-adapter ref=\"unread\" channel=\"nullChannel\"><int:poller fixed-delay=\"200\"/>"
						+ "</int:inbound-channel-adapter>\n", "autoRun=true\n");
		try (ServerSocket s = new ServerSocket(0)) {
			echoWsdl = "http://127.0.0.1:" + s.getLocalPort() + "/Echo";
		}
		echo = Endpoint.publish(echoWsdl, new Echo());
		echoWsdl += "?wsdl";

		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File[] jar = new File("target").listFiles((d, n) -> n.matches("dee-server-.*\\.jar"));
		String ws = FlowTestSupport.WORKSPACE.toString();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		try (JarFile j = new JarFile(jar[0])) { // what java -jar opens
			for (String open : j.getManifest().getMainAttributes().getValue("Add-Opens").split(" ")) {
				command.addAll(List.of("--add-opens", open + "=ALL-UNNAMED"));
			}
		}
		command.addAll(List.of("-Dbokedee.workspace.config-root=" + ws, "-Djava.io.tmpdir=target", "-Dloader.path=target/test-classes",
				"-Dloader.main=" + BehindTheLicence.class.getName(), "-cp", jar[0].getPath(), "org.springframework.boot.loader.PropertiesLauncher",
				"--server.port=" + port, "--dee.properties[bokedee_workspace_config-root]=" + ws,
				"--dee.properties[rmi_port]=" + FlowTestSupport.RMI_PORT, "--dee.properties[extend_path]=" + ext.getAbsolutePath()));
		program = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		for (int i = 0; i < 360 && program.isAlive() && !log().contains("-- loaded --"); i++) {
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stop() {
		program.destroyForcibly();
		echo.stop();
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** What the program printed after prefix on its line. */
	static String printed(String prefix) throws Exception {
		String log = log();
		int at = log.indexOf(prefix);
		return at < 0 ? log : log.substring(at + prefix.length(), log.indexOf('\n', at));
	}

	/** A console action with the token of the login behind the licence check. */
	static String console(String path, String... params) throws Exception {
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < params.length; i += 2) {
			form.add(params[i], params[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.set("token", printed("-- token "));
		return new TestRestTemplate().postForObject("http://127.0.0.1:" + port + "/" + path, new HttpEntity<>(form, headers), String.class);
	}

	@Test
	void jdbcPollReadsMariaDbWithItsDriverOnlyInExtendPath() throws Exception {
		try (Connection c = DriverManager.getConnection(DB, DB_USER, DB_PASSWORD); Statement s = c.createStatement()) {
			int unread = -1;
			for (int i = 0; i < 100 && unread != 0; i++) {
				Thread.sleep(200);
				try (ResultSet rs = s.executeQuery("select count(*) from PJ_POLLED where FLAG = 0")) {
					rs.next();
					unread = rs.getInt(1);
				}
			}
			assertEquals(0, unread);
		}
	}

	@Test
	void consolesDataSourceTestConnectsWithTheDriverOnlyInExtendPath() throws Exception {
		assertTrue(new TestRestTemplate().postForObject("http://127.0.0.1:" + port + "/userAndRoleController.do?actionType=login"
				+ "&username=bokedee&password=bokedee", null, String.class).contains("登陆失败"));
		assertEquals("success", console("interfaceInfoSaveController.do", "actionType", "testDsConnection", "url", DB, "username",
				DB_USER, "password", DB_PASSWORD));
	}

	@Test
	@SuppressWarnings("rawtypes")
	void soapStepOfTheConsolesTestToolCallsALocalEndpoint() throws Exception {
		String tool = "interfaceWsAndHttpTestController.do";
		Map called = JSONUtil.fromJsonToMap(console(tool, "actionType", "buttonTestWs", "wsdl_url", echoWsdl, "wsMethodName", "echo",
				"action", "Order", "xml", "<a/>", "ws_username", "u", "ws_password", "p"));
		assertEquals(List.of("Order got <a/>"), called.get("data"), called.toString());
		Map tips = JSONUtil.fromJsonToMap(console(tool, "actionType", "getWSRequestTips", "ws_path", echoWsdl, "ws_method", "echo"));
		assertEquals("s", tips.get("code"), tips.toString());
	}

	@Test
	void middleTableToErpWizardWithMappedColumnsGeneratesItsInterface() throws Exception {
		assertFalse(console("interfaceSimpleConfigTableToYigo20Controller.do", "actionType", "createInterfaceJsonFile", "id", "x")
				.contains("result"));
		String generated = printed("-- wizard ");
		assertTrue(generated.contains("FieldMappingTransformer"), generated);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void soapEndpointIsCompiledInThePackagedProgramAndDeeStopEndsIt() throws Exception {
		String reply = FlowJobsTest.greet(port, "u", "p").getBody();
		assertTrue(reply.contains(">hi dee</greeting>"), reply);

		String stop = new TestRestTemplate().postForObject("http://127.0.0.1:" + port + "/DeeStop.do?action=shutdown", null,
				String.class);
		assertEquals("Shutdown hook executing!!!", stop.trim());
		assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
	}
}
