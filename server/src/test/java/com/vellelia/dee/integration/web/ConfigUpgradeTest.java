package com.vellelia.dee.integration.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.AdminTestSupport;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.util.UpgradeUtil;
import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * Config upgrade through configUpgradeController.do: an old-layout deployConfig (no configVersion)
 * becomes the new one in the workspace, a service with a removed node type is left out and logged,
 * the log is shown; a second upgrade and an upgrade into a workspace with interfaces are refused.
 */
class ConfigUpgradeTest extends AdminTestSupport {
	static final String UPGRADE = "configUpgradeController.do", BUILD = "interfaceManageController.do";

	@Autowired
	GenerateAndCreateBokeDeeConfig createBokeDeeConfig;
	@Autowired
	ICoreDataAccess iCoreDataAccess;
	@Autowired
	BusinessDataProcess businessDataProcess;

	static Path old(Path root, String relative, String text) throws Exception {
		Path p = root.resolve("deployConfig").resolve(relative);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	@Test
	void upgradeAnOldConfig() throws Exception {
		Path input = Files.createTempDirectory("old-config");
		assertEquals("配置目录不存在或者是非文件夹类型", call(UPGRADE, null, "actionType", "configUpgrade", "input",
				input.toString()));
		old(input, "BaseConfig/Connector.json", "[]");
		old(input, "BaseConfig/SystemConfig.json", "{\"projectName\":\"old\"}");
		old(input, "Interfaces/orders/Interface.json", "{\"id\":\"if1\",\"text\":\"orders\",\"autoRun\":\"自动启动\"}");
		old(input, "Interfaces/orders/Services.json", "[{\"id\":\"s1\",\"text\":\"receive\",\"enable\":\"true\"},"
				+ "{\"id\":\"s2\",\"text\":\"call\",\"enable\":\"true\"}]");
		old(input, "Interfaces/orders/receive_MessageProcessor.json", "{\"normal\":[{\"id\":\"n1\",\"text\":\"in\","
				+ "\"bigType\":\"inbound\",\"smallType\":\"VM\",\"enable\":\"true\",\"address\":\"vm://orders\"},{\"id\":\"n3\",\"text\":\"answer\","
				+ "\"bigType\":\"transformer_au\",\"smallType\":\"GroovyTransformer\",\"className\":"
				+ "\"com.vellelia.dee.integration.transformer.GroovyTransformer\",\"enable\":\"true\",\"script\":"
				+ "\"if (payload == 'bad') throw new RuntimeException('bad order')\\n'got ' + payload\"}],"
				+ "\"exception\":[{\"id\":\"e1\",\"text\":\"异常处理_receive\",\"bigType\":\"GGPZTransformer\",\"smallType\":"
				+ "\"ExceptionMessageTransformer\",\"className\":\"com.vellelia.exchange.transformer.ExceptionMessageTransformer\","
				+ "\"enable\":\"true\"}]}");
		old(input, "Interfaces/orders/call_MessageProcessor.json", "{\"normal\":[{\"id\":\"n2\",\"text\":\"axis\","
				+ "\"bigType\":\"outbound\",\"smallType\":\"Axis\",\"enable\":\"true\"}]}");

		assertEquals("success", call(UPGRADE, null, "actionType", "configUpgrade", "input", input.toString()));
		String itf = read("deployConfig/Interfaces/orders/Interface.json").replaceAll("\\s", "");
		assertTrue(itf.contains("\"autoRun\":\"true\""), itf);
		assertTrue(itf.contains("\"configVersion\":\"6.0\""), itf);
		String processors = read("deployConfig/Interfaces/orders/receive_MessageProcessor.json").replaceAll("\\s", "");
		assertTrue(processors.contains("\"request_channel\":\"orders\""), processors);
		assertFalse(processors.contains("address"));
		assertTrue(processors.contains("\"smallType\":\"ErrorHandle\""), processors);
		String services = read("deployConfig/Interfaces/orders/Services.json");
		assertTrue(services.contains("receive"));
		assertFalse(services.contains("call"));
		assertTrue(read("deployConfig/BaseConfig/SystemConfig.json").contains("old"));
		// the upgraded service builds and runs
		String orders = JSONUtil.toJson(List.of(Map.of("id", "if1", "text", "orders")));
		try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
			assertEquals("生成配置文件成功<br>", call(BUILD, null, "actionType", "build_run", "interfaceList", orders));
			assertTrue(read("configs/orders/receive.bokedee.xml").contains("ErrorHandle"));
			icm.loadNewIntegrationContext();
			assertTrue(icm.start("orders"));
			Message<?> reply = (Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
					+ "/com.vellelia.dee.integration.rmiGateway.orders").handleRequestMessage(MessageBuilder
							.withPayload("A1").build());
			assertEquals("got A1", reply.getPayload());
			// a failing run: the upgraded exception node answers with the error record
			reply = (Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
					+ "/com.vellelia.dee.integration.rmiGateway.orders").handleRequestMessage(MessageBuilder
							.withPayload("bad").build());
			Map record = (Map) new ObjectInputStream(new ByteArrayInputStream((byte[]) reply.getPayload())).readObject();
			assertEquals("bad", record.get("origin_payload"));
			assertTrue(record.get("errorMsg").toString().contains("bad order"), record.toString());
			icm.stop("orders");
			assertEquals("success", call(BUILD, null, "actionType", "build_del", "interfaceList", orders));
		}

		String log = call(UPGRADE, null, "actionType", "getUpgradeLog");
		assertTrue(log.contains("[axis]节点为Axis类型在当前版本的outbound中已移除"), log);
		assertTrue(log.contains("receive"));

		assertEquals("配置目录中存在旧配置，升级操作只能针对空的配置目录进行！", call(UPGRADE, null, "actionType",
				"configUpgrade", "input", input.toString()));
		// with the interfaces gone, the log still stands in the way
		Files.walk(WORK.resolve("dee_Config/deployConfig/Interfaces")).sorted((a, b) -> b.compareTo(a))
				.filter(p -> !p.endsWith("Interfaces")).forEach(p -> p.toFile().delete());
		assertEquals("升级日志已经存在，升级操作只能进行一次，如需再次升级请先删除升级日志！", call(UPGRADE, null, "actionType",
				"configUpgrade", "input", input.toString()));
	}

	/** The old Spring beans and process templates come through the upgrade (into a folder of its own). */
	@Test
	void upgradeKeepsTheBeansAJmsNodeNeedsAndTheTemplates() throws Exception {
		Path input = Files.createTempDirectory("old-config"), out = Files.createTempDirectory("new-config");
		old(input, "BaseConfig/Connector.json", "[{\"id\":\"c1\",\"text\":\"mq\",\"smallType\":\"JMS\","
				+ "\"connectionFactory_ref\":\"b1\"}]");
		old(input, "BaseConfig/SpringBean.json", "[{\"id\":\"b1\",\"brokerURL\":\"tcp://127.0.0.1:61616\"}]");
		old(input, "BaseConfig/custemProcessTemplate.json", "[{\"id\":\"t1\",\"text\":\"parse\",\"bigType\":"
				+ "\"transformer_au\",\"smallType\":\"HttpRequestToValue\"},{\"id\":\"t2\",\"text\":\"keep\",\"bigType\":"
				+ "\"transformer_au\",\"smallType\":\"GroovyTransformer\"}]");
		old(input, "Interfaces/queues/Interface.json", "{\"id\":\"if2\",\"text\":\"queues\"}");
		old(input, "Interfaces/queues/Services.json", "[{\"id\":\"s3\",\"text\":\"send\",\"enable\":\"true\"}]");
		old(input, "Interfaces/queues/send_MessageProcessor.json", "{\"normal\":[{\"id\":\"n4\",\"text\":\"out\","
				+ "\"bigType\":\"outbound\",\"smallType\":\"JMS\",\"enable\":\"true\",\"connector_ref\":\"c1\","
				+ "\"address\":\"jms://queue:orders\"}]}");
		// the run writes its log into the workspace; the other test expects none there
		Path log = WORK.resolve("dee_Config/upgradeLog");
		boolean hadLog = Files.exists(log.resolve("configUpgrade.html"));
		try {
			UpgradeUtil.configUpgrade(input.resolve("deployConfig").toString(), out.toString(), 4, createBokeDeeConfig,
					iCoreDataAccess, businessDataProcess);
		} finally {
			if (!hadLog) {
				Files.deleteIfExists(log.resolve("configUpgrade.html"));
				Files.deleteIfExists(log.resolve("configUpgrade.txt"));
			}
		}
		assertTrue(Files.readString(out.resolve("BaseConfig/SpringBean.json")).contains("tcp://127.0.0.1:61616"));
		Path send = out.resolve("Interfaces/queues/send_MessageProcessor.json");
		assertTrue(Files.exists(send));
		String jms = Files.readString(send).replaceAll("\\s", "");
		assertTrue(jms.contains("\"host\":\"127.0.0.1\""), jms);
		assertTrue(jms.contains("\"port\":61616"), jms);
		assertTrue(jms.contains("\"queueName\":\"orders\""), jms);
		String templates = Files.readString(out.resolve("BaseConfig/custemProcessTemplate.json"));
		assertTrue(templates.contains("keep"), templates);
		assertFalse(templates.contains("parse"), templates);
	}
}
