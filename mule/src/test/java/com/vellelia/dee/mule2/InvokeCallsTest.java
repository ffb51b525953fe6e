package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.vellelia.dee.mule.util.json.JSONUtil;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.transport.NullPayload;

/** The calls InvokeHimalaya and InvokeMap(Json) build for the ERP middleware host, through flows. */
class InvokeCallsTest {

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		ctx = TransportsHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
	}

	static HashMap<String, Object> bill(String session) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("code", "M-1");
		if (session != null) {
			m.put("session", session);
		}
		return m;
	}

	@Test
	void invokeHimalayaCallsTheClassMethodWithThePayloadAsXStream() throws Exception {
		for (String path : new String[] { "invoke.himalaya", "invoke.himalaya.exchange" }) {
			Object[] call = (Object[]) TransportsHost.send(ctx, path, bill(null));
			assertEquals("com.vellelia.erp.AdapterService", call[0]);
			assertEquals("saveAdapterObject", call[1]);
			assertEquals(bill(null), ObjectEncodingHelper.fromXStream((String) ((Object[]) call[2])[0]));
		}
	}

	@Test
	void invokeMapCallsTheServiceWithTheCodesOrInTheSession() throws Exception {
		Object[] call = (Object[]) TransportsHost.send(ctx, "invoke.map", bill(null));
		assertEquals("saveAdapterObject", call[0]);
		Object[] args = (Object[]) call[1];
		assertEquals(bill(null), ObjectEncodingHelper.fromXStream((String) args[0]));
		assertArrayEquals(new Object[] { true, false, "C001", null, null }, new Object[] { args[1], args[2], args[3], args[4], args[5] });

		call = (Object[]) TransportsHost.send(ctx, "invoke.map", bill("S-1"));
		assertEquals("S-1", call[0]);
		assertEquals("saveAdapterObject", call[1]);
		assertEquals(3, ((Object[]) call[2]).length);

		assertNotNull(ctx.getClient().send("vm://invoke.map", NullPayload.getInstance(), null).getExceptionPayload());
	}

	@Test
	void invokeMapJsonSendsThePayloadAsJson() throws Exception {
		Object[] call = (Object[]) TransportsHost.send(ctx, "invoke.map.json", bill(null));
		Map sent = JSONUtil.fromJsonToMap((String) ((Object[]) call[1])[0]);
		assertEquals("M-1", sent.get("code"));
		assertEquals("C001", ((Object[]) call[1])[3]);
	}
}
