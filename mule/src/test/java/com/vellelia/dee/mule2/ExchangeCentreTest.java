package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.api.domain.ReceivePackage;
import com.vellelia.dee.timing.TimingTaskOperate;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

import exchangecentre.ExchangeCentre;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

/**
 * The exchange-centre transformers and the timing job that dispatches the received
 * packages one by one, through 006's client, against the exchange-centre stand-in.
 */
class ExchangeCentreTest {

	static ExchangeCentre centre;

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		centre = new ExchangeCentre("127.0.0.1", 0, "secret", Collections.<String, String> emptyMap());
		System.setProperty("dee.exchange.url", "http://127.0.0.1:" + centre.getPort() + "/BokeDee");
		ctx = TransportsHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
		centre.stop();
	}

	static Map send(String eventId, String target, String data) throws Exception {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("eventId", eventId);
		m.put("source", "shop");
		m.put("target", target);
		m.put("bizData", data);
		return (Map) TransportsHost.send(ctx, "exchange.send", m);
	}

	static Map of(String key, Object value) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("source", "erp");
		m.put(key, value);
		return m;
	}

	@Test
	void sentPackagesAreReceivedByTheirTargetUntilConfirmed() throws Exception {
		assertEquals("true", send("ev-1", "erp", "<order no='1'/>").get("isSucess"));
		assertEquals("false", send("ev-1", "erp", "<order no='1'/>").get("isSucess"));

		List packages = (List) ((Map) TransportsHost.send(ctx, "exchange.receive", of("x", ""))).get("receivePackages");
		assertEquals(1, packages.size());
		assertEquals("<order no='1'/>", ((Map) packages.get(0)).get("bizData"));

		Map confirmed = (Map) TransportsHost.send(ctx, "exchange.confirm", of("eventIDs", "ev-1"));
		assertEquals("true", confirmed.get("isSucess"));
		assertNull(((Map) TransportsHost.send(ctx, "exchange.receive", of("x", ""))).get("receivePackages"));
	}

	@Test
	void aConfirmWithoutEventIdsIsRefused() throws Exception {
		MuleMessage m = ctx.getClient().send("vm://exchange.confirm", of("eventIDs", null), null);
		assertNotNull(m.getExceptionPayload());
	}

	@Test
	void theActiveDispatchJobHandsEachPackageToTheFlowAndConfirmsIt() throws Exception {
		send("ev-2", "wms", "<order no='2'/>");
		send("ev-3", "wms", "<order no='3'/>");
		Map<String, Object> job = new HashMap<String, Object>();
		job.put("id", "active");
		job.put("taskname", "active");
		job.put("jobtype", "ActiveDispatchExCenterMsgOneByOneStatefulJob");
		job.put("tasktype", "true");
		Map<String, String> task = new HashMap<String, String>();
		task.put("runtimes", "0");
		task.put("intervaltime", "1");
		job.put("task", task);
		job.put("source", "wms");
		job.put("actionType", "order");
		job.put("appSecret", "secret");
		job.put("exchangeCenterUrl", System.getProperty("dee.exchange.url"));
		TimingTaskOperate.getInstance().execute(job, "transports", "exchangeHandle", "vm://exchange.handle");
		try {
			String first = ((ReceivePackage) ctx.getClient().request("vm://exchange.handled", 10000).getPayload()).getBizData();
			String second = ((ReceivePackage) ctx.getClient().request("vm://exchange.handled", 10000).getPayload()).getBizData();
			assertEquals("<order no='2'/><order no='3'/>", first + second);
		} finally {
			ScheduleRuntimeManage.getInstance().getScheduleMi("active").setStarted(false);
		}
		Map<String, Object> wms = of("x", "");
		wms.put("source", "wms");
		for (int i = 0; i < 50 && ((Map) TransportsHost.send(ctx, "exchange.receive", wms)).get("receivePackages") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(((Map) TransportsHost.send(ctx, "exchange.receive", wms)).get("receivePackages"));
	}
}
