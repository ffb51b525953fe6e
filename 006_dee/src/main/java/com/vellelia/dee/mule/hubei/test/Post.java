/*
 * A thread that builds an ExchangePackageRequest, using its own thread name as the event ID. It
 * sends the request to a local servlet through DefaultBokeDeeClient and prints the reply's success
 * flag.
 */
package com.vellelia.dee.mule.hubei.test;

import com.vellelia.dee.api.DefaultBokeDeeClient;
import com.vellelia.dee.request.ExchangePackageRequest;
import com.vellelia.dee.response.ExchangePackageResponse;

import java.util.concurrent.CountDownLatch;

/**
 * One sender of TestClient2's load test: sends a package as TestClient does, then counts down.
 */
public class Post extends Thread {

	private CountDownLatch threadSignal;

	public Post(CountDownLatch threadSignal) {
		this.threadSignal = threadSignal;
	}

	@Override
	public void run() {
		try {
			ExchangePackageRequest epr = new ExchangePackageRequest();
			epr.setActionType("test");
			epr.setBizData("1111");
			epr.setEventID(getName());
			epr.setSource("1");
			epr.setTarget("2");
			DefaultBokeDeeClient dbc = new DefaultBokeDeeClient("http://localhost:8080/BokeDee/servlet/ExchangeSaveEventDataServlet","YOUR_APP_KEY");
			ExchangePackageResponse r = dbc.execute(epr);
			System.out.println(getName() + ":" + r.getIsSucess());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Counting down in finally releases the latch even when the send throws, so a caller
			// waiting for all senders is never left blocked.
			threadSignal.countDown();
		}
	}
}
