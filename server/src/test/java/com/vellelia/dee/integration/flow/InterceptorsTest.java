package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.channel.interceptor.ServiceCheckInterceptor;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.support.MessageBuilder;

class InterceptorsTest extends FlowTestSupport {

	@Autowired
	ServiceRuntimeInfoManage runtimeInfo;

	@Test
	void nodesAreLoggedToFilesTimedAndSized() throws Exception {
		deploy("Logged", "Run", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"LoggedRun\"}",
				inbound("LoggedRun") + channel("LoggedRun", true, "Logged", "Run", "First")
						+ groovy("LoggedRun", "LoggedNext", "First", "message.setInboundProperty('seen', 'yes'); payload + '-1'")
						+ channel("LoggedNext", false, "Logged", "Run", "Second")
						+ groovy("LoggedNext", null, "Second", "payload + '-2-' + message.getInboundProperty('seen')"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();
		System.setProperty("debugLogCompress", "false"); // as loadCacheConfig sets it from SystemConfig.json
		Map<String, Object> big = new HashMap<>();
		big.put("warningValue", 1);
		runtimeInfo.getWarningConfig().put("LoggedRunOverSettingSize", big);

		Object reply = ((org.springframework.messaging.Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.LoggedRun").handleRequestMessage(MessageBuilder.withPayload("in").build()))
				.getPayload();
		assertEquals("in-1-2-yes", reply);

		Collection<File> logs = FileUtils.listFiles(new File(DeployConstant.LOG_DEBUGLOG_PATH + "/Logged/Run"), null, true);
		assertEquals(1, logs.size());
		String log = FileUtils.readFileToString(logs.iterator().next(), StandardCharsets.UTF_8);
		assertTrue(log.indexOf("\"Transformer_Name\":\"First\"") < log.indexOf("\"Transformer_Name\":\"Second\""), log);
		assertTrue(log.contains("in-1"), log);

		ServiceCheckInterceptor check = icm.getFolderContextMap().get("Logged").getBean(ServiceCheckInterceptor.class);
		assertFalse(check.getServiceStatus().get("Run"));
		List<Map> oversized = runtimeInfo.getWarningInfo().get("OverSettingSize");
		assertEquals("Run", oversized.get(oversized.size() - 1).get("servicename"));
	}
}
