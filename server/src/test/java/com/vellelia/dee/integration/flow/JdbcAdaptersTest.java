package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.dee.integration.rmi.RmiOutboundGateway;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class JdbcAdaptersTest extends FlowTestSupport {

	static final String URL = "jdbc:h2:mem:flows;DB_CLOSE_DELAY=-1";

	static Map<String, Object> item(int id, String name) {
		Map<String, Object> m = new HashMap<>();
		m.put("ID", id);
		m.put("NAME", name);
		return m;
	}

	@Test
	void gatewayWritesEachItemAndPollerReadsNewRows() throws Exception {
		JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(URL));
		db.execute("create table ITEMS(ID int primary key, NAME varchar(20), FLAG int default 0)");
		String ds = "<bean id=\"ds\" class=\"org.springframework.jdbc.datasource.DriverManagerDataSource\">"
				+ "<property name=\"url\" value=\"" + URL + "\"/></bean>\n";
		deploy("Jdbc", "Save", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"JdbcSave\"}",
				ds + inbound("JdbcSave") + channel("JdbcSave", true, "Jdbc", "Save", "N")
						+ "<bean id=\"save\" class=\"com.vellelia.dee.integration.jdbc.DeeJdbcOutboundGateway\"><constructor-arg ref=\"ds\"/>"
						+ "<constructor-arg value=\"insert into ITEMS(ID, NAME) values(#[map-payload:ID], #[map-payload:NAME])\"/></bean>"
						+ "<int:service-activator input-channel=\"JdbcSave\" ref=\"save\"/>\n"
						+ "<bean id=\"unread\" class=\"com.vellelia.dee.integration.jdbc.JdbcPollingChannelAdapter\"><constructor-arg ref=\"ds\"/>"
						+ "<constructor-arg value=\"select ID, NAME from ITEMS where FLAG = 0\"/>"
						+ "<property name=\"updateSql\" value=\"update ITEMS set FLAG = 1 where ID in (:ID)\"/></bean>"
						+ "<int:inbound-channel-adapter ref=\"unread\" channel=\"JdbcRead\"><int:poller fixed-delay=\"100\"/></int:inbound-channel-adapter>"
						+ channel("JdbcRead", true, "Jdbc", "Save", "R")
						+ groovy("JdbcRead", "nullChannel", "R", "System.setProperty('jdbcSeen', System.getProperty('jdbcSeen', '') + payload*.NAME.join('')); payload"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();

		Object reply = ((org.springframework.messaging.Message<?>) new RmiOutboundGateway("rmi://localhost:" + RMI_PORT
				+ "/com.vellelia.dee.integration.rmiGateway.JdbcSave")
				.handleRequestMessage(MessageBuilder.withPayload(Arrays.asList(item(1, "a"), item(2, "b"))).build())).getPayload();
		assertEquals(2, ((List<?>) reply).size());
		assertEquals(1, ((Map<?, ?>) ((List<?>) reply).get(0)).get("updated"));
		assertEquals(2, db.queryForObject("select count(*) from ITEMS", Integer.class));

		for (int i = 0; i < 50 && !"ab".equals(System.getProperty("jdbcSeen")); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, db.queryForObject("select count(*) from ITEMS where FLAG = 0", Integer.class));
		assertEquals("ab", System.getProperty("jdbcSeen"));
	}
}
