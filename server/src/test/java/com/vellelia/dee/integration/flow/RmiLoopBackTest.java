package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

class RmiLoopBackTest extends FlowTestSupport {

	@Autowired
	ServiceRuntimeInfoManage runtimeInfo;

	@Test
	void flowAnswersOverRmiAndReportsItsRunToTheHealthServer() {
		deploy("Health", "Check", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"HealthCheck\"}",
				inbound("HealthCheck") + channel("HealthCheck", true, "Health", "Check", "N")
						+ groovy("HealthCheck", null, "N", "sleep(20); payload * 2"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();
		Map<String, Object> slow = new HashMap<>();
		slow.put("warningValue", 1);
		runtimeInfo.getWarningConfig().put("HealthCheckTimeOutOfSetting", slow);

		Message<?> reply = (Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.HealthCheck").handleRequestMessage(MessageBuilder.withPayload(21).build());
		assertEquals(42, reply.getPayload());

		Map<String, Object> status = (Map<String, Object>) runtimeInfo.getServiceInfo().get("Health").get("Check");
		assertEquals("1", status.get("todayExecuteCount").toString());
		assertEquals("1", status.get("todaySuccessCount").toString());
		List<Map> slowRuns = runtimeInfo.getWarningInfo().get("TimeOutOfSetting");
		assertEquals("Check", slowRuns.get(slowRuns.size() - 1).get("servicename"));
	}
}
