/*
 * Asks a local receive servlet for up to 11 packages of action type "test" for source "2". It then
 * prints the package list, the raw body and the message from the response.
 */
package com.vellelia.dee.mule.hubei.test;

import com.vellelia.dee.api.ApiException;
import com.vellelia.dee.api.DefaultBokeDeeClient;
import com.vellelia.dee.request.ReceivePackageRequest;
import com.vellelia.dee.response.ReceivePackageResponse;

public class TestReceiveData {
	public static void main(String[] args) {
		DefaultBokeDeeClient dbc = new DefaultBokeDeeClient("http://localhost:8080/BokeDee/servlet/ExchangeReceiveEventDataServlet", "YOUR_APP_KEY");
		ReceivePackageRequest rpr = new ReceivePackageRequest();
		rpr.setActionType("test");
		// maxReceive must be above 0, or the request's getTextParams throws.
		rpr.setMaxReceive(11);
		rpr.setSource("2");
		try {
			ReceivePackageResponse res = (ReceivePackageResponse) dbc.execute(rpr);
			System.out.println(res.getReceivePackages());
			System.out.println(res.getBody());
			System.out.println(res.getMsg());
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}
}
