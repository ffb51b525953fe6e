/*
 * Base type for requests, exposing their parameters, timeouts and the client that sends them.
 */
package com.vellelia.dee;

import java.util.Map;

public abstract class BokeDeeRequest {
	
	public abstract Map getParameterMap();
	
	public abstract BDClient getRequestClient();
	
	public abstract int getReadTimeOut();
	
	public abstract int getConnectTimeOut();

	public abstract void setReadTimeOut(int seconds);

	public abstract void setConnectTimeOut(int seconds);

	
	public void setTrustStore(String trustStore){
		// Sets a JVM-wide system property, so it affects every later SSL connection in the
		// process, not just this request.
		System.setProperty("javax.net.ssl.trustStore", trustStore);
	}
	

}
