/*
 * Builds a WSRequest from a URL, a name and two string values, sets credentials, runs it through
 * the shared client and prints the reply.
 */
package com.vellelia.dee;

import com.vellelia.dee.webservice.WSRequest;

import java.util.ArrayList;

public class TestWS1 {
	public static void main(String[] args) {
		WSRequest wr=new WSRequest("http://localhost:48000/BokeDee/services/deeSpServiceWrapped?wsdl","deeServiceHv",new ArrayList<String>(){{
			add("30");
			add("test10");
		}});
		wr.setAuthorization("username2", "password2");
		String returnstr=BokeDeeClient.getInstance().execute(wr);
		System.out.println(returnstr);
	}
}
