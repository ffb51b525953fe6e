package com.vellelia.dee.webservice;

import com.vellelia.dee.BDClient;
import com.vellelia.dee.BokeDeeRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a web service call for WSClient: a WSDL location, a port method name, its argument
 * list, timeouts and optional credentials. getParameterMap packs these into the map that the
 * WSClient constructor reads. getRequestClient builds that client from this request. Timeouts
 * default to 30000 ms for reading and 3000 ms for connecting.
 */
public class WSRequest extends BokeDeeRequest {
	private String wsdlLocation;
	private String method;
	private List parameter;
	private int readTimeout=30000;
	private int connectTimeout=3000;
	private String username;
	private String password;

	public WSRequest(String wsdlLocation, String method, List parameter) {
		// All three values are required, but an empty list is accepted.
		if (wsdlLocation == null || method == null || parameter == null) {
			throw new RuntimeException("wsdlLocation,method,parameter is not allowed be null!");
		}
		this.wsdlLocation = wsdlLocation;
		this.method = method;
		this.parameter = parameter;
	}

	public Map getParameterMap() {
		try {
			Map map = new HashMap();
			// The URL is parsed on every call, so a malformed location fails here rather than in
			// the constructor.
			map.put("wsdlLocation", new URL(this.wsdlLocation));
			map.put("method", this.method);
			map.put("parameter", this.parameter);
			
			// Both credentials stay null unless setAuthorization was called.
			map.put("username", this.username);
			map.put("password", this.password);
			return map;
		} catch (MalformedURLException e) {
			throw new RuntimeException(new StringBuilder("Failed to create URL for the wsdl Location: '")
					.append(this.wsdlLocation).append("', retrying as a local file").toString());
		}
	}

	public BDClient getRequestClient() {
		return new WSClient(this);
	}

	public void setReadTimeOut(int seconds) {
		if (seconds < 0) {
			throw new IllegalArgumentException("timeout can not be negative");
		}
		// Takes seconds and stores milliseconds, for example 5 becomes 5000. Zero is accepted.
		this.readTimeout = seconds * 1000;
	}

	public void setConnectTimeOut(int seconds) {
		if (seconds < 0) {
			throw new IllegalArgumentException("timeout can not be negative");
		}
		this.connectTimeout = seconds * 1000;
	}

	public int getReadTimeOut() {
		return this.readTimeout;
	}

	public int getConnectTimeOut() {
		return this.connectTimeout;
	}

	public void setAuthorization(String username, String password) {
		// An error is raised only when both values are null. If only one is null it is stored, but
		// WSClient then installs no Authenticator.
		if (username == null && password == null) {
			throw new RuntimeException("username,password is not allowed be null!");
		}
		this.username = username;
		this.password = password;
	}
}
