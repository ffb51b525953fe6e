/*
 * Opens an HTTP connection with a one-second connect timeout and connects without sending or
 * reading anything.
 */
package com.vellelia.dee;

import java.net.HttpURLConnection;
import java.net.URL;

public class T {
	public static void main(String[] args) throws Exception {
		URL urlo=new URL("http://www.google.com");
		HttpURLConnection connection = (HttpURLConnection)urlo.openConnection();
		
		connection.setConnectTimeout(1000);
		connection.connect();
		
	}
}
