/*
 * Sends a confirm request for one event ID, with source "2", to a local confirm servlet. It prints
 * whatever execute returns, or the stack trace of an API error.
 */
package com.vellelia.dee.mule.hubei.test;

import com.vellelia.dee.api.ApiException;
import com.vellelia.dee.api.DefaultBokeDeeClient;
import com.vellelia.dee.request.ComfirmRequest;

public class TestComfirmData {
	public static void main(String[] args) {
		String serviceUrl = "http://localhost:8080/BokeDee/servlet/ExchangeConfirmEventDataServlet";
		String appKey = "YOUR_APP_KEY";
        DefaultBokeDeeClient dbdc = new DefaultBokeDeeClient(serviceUrl, appKey);
		ComfirmRequest rpr = new ComfirmRequest();
		rpr.setSource("2"); 
		// eventIDs must be set, because getTextParams throws a RuntimeException when it is null.
		rpr.setEventIDs(new String[]{"123s"});    
		try {  
			Object res = dbdc.execute(rpr);
			System.out.println(res);   
		} catch (ApiException e) {
			e.printStackTrace();
		} 
		
	}
}
