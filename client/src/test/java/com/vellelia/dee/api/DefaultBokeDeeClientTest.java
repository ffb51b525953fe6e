package com.vellelia.dee.api;

import static org.junit.jupiter.api.Assertions.*;

import com.vellelia.dee.api.domain.LogisticOrder;
import com.vellelia.dee.api.domain.LogisticOrderItem;
import com.vellelia.dee.api.domain.Material;
import com.vellelia.dee.api.domain.ReceivePackage;
import com.vellelia.dee.request.ActiveExchangeAccountRequest;
import com.vellelia.dee.request.ComfirmRequest;
import com.vellelia.dee.request.ExchangePackageRequest;
import com.vellelia.dee.request.LogisticOrderSendRequest;
import com.vellelia.dee.request.MaterialSendRequest;
import com.vellelia.dee.request.ReceivePackageRequest;
import com.vellelia.dee.request.SearchCompayInfoRequest;
import com.vellelia.dee.response.ActiveExchangeAccountResponse;
import com.vellelia.dee.response.ComfirmResponse;
import com.vellelia.dee.response.ExchangePackageResponse;
import com.vellelia.dee.response.ReceivePackageResponse;
import com.vellelia.dee.response.SearchCompayInfoResponse;

import exchangecentre.ExchangeCentre;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 006's exchange-centre client against the stand-in on 127.0.0.1. */
class DefaultBokeDeeClientTest {

	private static final String SECRET = "app-secret-1";

	private ExchangeCentre centre;
	private String base;

	@BeforeEach
	void start() throws Exception {
		Map<String, String> companies = new LinkedHashMap<String, String>();
		companies.put("C001", "Wuhan Steel");
		companies.put("C002", "Hubei Logistics");
		centre = new ExchangeCentre("127.0.0.1", 0, SECRET, companies);
		base = "http://127.0.0.1:" + centre.getPort() + "/BokeDee/servlet/";
	}

	@AfterEach
	void stop() {
		centre.stop();
	}

	private DefaultBokeDeeClient client(String servlet, String secret) {
		return new DefaultBokeDeeClient(base + servlet, secret, "xml", 3000, 10000);
	}

	private List<ReceivePackage> receive(String source) throws ApiException {
		ReceivePackageRequest rr = new ReceivePackageRequest();
		rr.setSource(source);
		rr.setActionType("test");
		rr.setMaxReceive(10);
		ReceivePackageResponse res = client("ExchangeReceiveEventDataServlet", SECRET).execute(rr);
		assertNull(res.getMsg());
		return res.getReceivePackages();
	}

	@Test
	void sentPackageIsReceivedByItsTargetUntilConfirmed() throws Exception {
		ExchangePackageRequest send = new ExchangePackageRequest();
		send.setEventID("12+=3s");
		send.setSource("1");
		send.setTarget("2");
		send.setActionType("test");
		send.setBizData("<a>x & y 中</a>");
		ExchangePackageResponse sent = client("ExchangeSaveEventDataServlet", SECRET).execute(send);
		assertTrue(sent.getIsSucess());
		assertTrue(sent.isSuccess());
		assertTrue(sent.getBody().contains("isSucess"));

		assertTrue(receive("1").isEmpty());
		List<ReceivePackage> got = receive("2");
		assertEquals(1, got.size());
		assertEquals("12+=3s", got.get(0).getEventID());
		assertEquals("1", got.get(0).getSource());
		assertEquals("<a>x & y 中</a>", got.get(0).getBizData());

		ComfirmRequest confirm = new ComfirmRequest();
		confirm.setSource("2");
		confirm.setEventIDs(new String[] { "12+=3s" });
		confirm.putOtherTextParam("note", "checked");
		ComfirmResponse confirmed = client("ExchangeConfirmEventDataServlet", SECRET).execute(confirm);
		assertTrue(confirmed.getIsSucess());
		// a parameter put beside the confirmation goes with it, under the sign
		assertTrue(client("ExchangeConfirmEventDataServlet", SECRET).calSendParam(confirm).contains("note=checked"));
		assertTrue(receive("2").isEmpty());
	}

	@Test
	void accountCompanyAndMaterialCalls() throws Exception {
		ActiveExchangeAccountResponse act = client("ActiveAccountServlet", SECRET).execute(new ActiveExchangeAccountRequest());
		assertTrue(act.getIsSucess());
		assertEquals("account activated", act.getReturnMessage());

		SearchCompayInfoRequest search = new SearchCompayInfoRequest();
		search.setBizData("Hubei");
		SearchCompayInfoResponse found = client("SearchCompanyServlet", SECRET).execute(search);
		assertEquals("C002=Hubei Logistics", found.getCompanyInfo());

		Material m = new Material();
		m.setCode("M-1");
		m.setName("bolt");
		m.getOmOwnerMaterialCodeMapping().put("owner1", "B-7");
		MaterialSendRequest ms = new MaterialSendRequest();
		ms.setEventID("mat-1");
		ms.setMaterial(m);
		ExchangePackageResponse matRes = client("MaterialServlet", SECRET).execute(ms);
		assertTrue(matRes.getIsSucess());

		// a logistic order needs its organisation code and its order time
		LogisticOrder order = new LogisticOrder();
		order.setLohType("IN");
		LogisticOrderItem item = new LogisticOrderItem();
		item.setLolMaterialCode("M-1");
		order.setLogisticOrderItem(Collections.singletonList(item));
		LogisticOrderSendRequest lo = new LogisticOrderSendRequest();
		lo.setEventID("lo-1");
		lo.setLogisticOrder(order);
		RuntimeException e = assertThrows(RuntimeException.class, () -> client("LogisticServlet", SECRET).execute(lo));
		assertTrue(e.getMessage().contains("lohOrgCode"));
		order.setLohOrgCode("ORG-1");
		order.setLohOrderDatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-18 09:30:00"));
		ExchangePackageResponse loRes = client("LogisticServlet", SECRET).execute(lo);
		assertNull(loRes.getMsg());
		assertTrue(loRes.getIsSucess());
		// what went to the centre beside eventID: the order as XML, as a material goes
		assertEquals("<LOGISTICORDER><LOH_TYPE>IN</LOH_TYPE><LOH_ORG_CODE>ORG-1</LOH_ORG_CODE>"
				+ "<LOH_ORDER_DATE_TIME>2026-12-18 09:30:00</LOH_ORDER_DATE_TIME><LOH_DELIVERY_MODE></LOH_DELIVERY_MODE>"
				+ "<LOGISTICORDERITEM><LOL_MATERIAL_CODE>M-1</LOL_MATERIAL_CODE></LOGISTICORDERITEM></LOGISTICORDER>",
				lo.getTextParams().get("bizData"));
	}

	@Test
	void badSignIsRefusedAndNothingStored() throws Exception {
		ExchangePackageRequest send = new ExchangePackageRequest();
		send.setEventID("e-1");
		send.setTarget("2");
		send.setActionType("test");
		send.setBizData("data");
		ExchangePackageResponse res = client("ExchangeSaveEventDataServlet", "wrong-secret").execute(send);
		assertFalse(res.isSuccess());
		assertEquals("invalid sign", res.getMsg());
		assertNull(res.getIsSucess());
		assertTrue(receive("2").isEmpty());
	}

	@Test
	void unreachableCentreGivesApiException() {
		centre.stop();
		assertThrows(ApiException.class, () -> client("ExchangeSaveEventDataServlet", SECRET).execute(new ActiveExchangeAccountRequest()));
	}
}
