/*
 * Manual check in two steps. First it URL-encodes a sample string as UTF-8 and prints the result.
 * Then it fills a send-data request, posts it through the default client to a local servlet and
 * prints the message from the response. An encoding or API error prints its stack trace instead of
 * stopping the program.
 */
package com.vellelia.dee.mule.hubei.test;

import com.vellelia.dee.api.ApiException;
import com.vellelia.dee.api.DefaultBokeDeeClient;
import com.vellelia.dee.request.ExchangePackageRequest;
import com.vellelia.dee.response.ExchangePackageResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TestClient {
	public static void main(String[] args) {
		//测试 URL编码 begin
		String source="=";
		try {
			// '=' is reserved in form encoding, so it prints as "%3D".
			String v = URLEncoder.encode(source, "UTF-8");
			System.out.println(v);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//测试 end
		ExchangePackageRequest epr = new ExchangePackageRequest();
		// The request's getTextParams throws unless bizData, eventID, target, source and
		// actionType are all non-null, so all of them are set here. setBizData already URL-encodes
		// its argument.
		epr.setActionType("test");
		epr.setBizData("1111");
		epr.setEventID("12+=3s");
		epr.setSource("1");
		epr.setTarget("2");
		DefaultBokeDeeClient dbc = new DefaultBokeDeeClient("http://localhost:8080/BokeDee/servlet/ExchangeSaveEventDataServlet","YOUR_APP_KEY");
		try {
			// The cast expects execute to return an instance of the class named by the request's
			// getResponseClass, which here is ExchangePackageResponse.
			ExchangePackageResponse r = (ExchangePackageResponse) dbc.execute(epr);
			System.out.println(r.getMsg());
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}
}
