/*
 * Holds the settings for a multipart POST and hands them to a new HttpClient. One constructor
 * shape takes a request body plus exactly one key; the other takes only extra parameters and no
 * body. Settings travel to the client as a map keyed by field names. Timeouts are stored in
 * milliseconds but set in seconds.
 */
package com.vellelia.dee.http;

import com.vellelia.dee.BDClient;
import com.vellelia.dee.BokeDeeRequest;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest extends BokeDeeRequest {
	private String url;
	private String action;
	private Object requestBody;
	private String desKey;
	private String rsaPublicKey;
	private Map additionalParameters;
	/**
	 * Defaults are in milliseconds: 30 s for read and 3 s for connect.
	 */
	private int readTimeout = 30000;
	private int connectTimeout = 3000;
	private String username;
	private String password;

	public HttpRequest(String url, String action, Object requestBody,
			String desKey, String rsaPublicKey) {
		this(url, action, requestBody, desKey, rsaPublicKey, null);
	}

	/**
	 * With no body, HttpClient does no encryption and sends only the action and these parameters.
	 */
	public HttpRequest(String url, String action, Map parameters) {
		if (url == null || action == null || parameters == null) {
			throw new RuntimeException(
					"url,action,parameters is not allowed be null!");
		} else {
			this.url = url;
			this.action = action;
			this.additionalParameters = parameters;
		}
	}

	public HttpRequest(String url, String action, Object requestBody,
			String desKey, String rsaPublicKey, Map additionalParameters) {
		// Requires a body and exactly one key: desKey is a ready Base64 key, while rsaPublicKey
		// makes the client generate a DES key and send it RSA-encrypted.
		if (url == null || action == null || requestBody == null) {
			throw new RuntimeException(
					"url,action,requestBody is not allowed be null!");
		}

		if (desKey == null && rsaPublicKey == null) {
			throw new RuntimeException(
					"desKey,rsaPublicKey is not allowed be null at the same time!");
		}

		if (desKey != null && rsaPublicKey != null) {
			throw new RuntimeException(
					"desKey,rsaPublicKey is not allowed exist at the same time!");
		}

		this.url = url;
		this.action = action;
		this.requestBody = requestBody;
		this.desKey = desKey;
		this.rsaPublicKey = rsaPublicKey;
		this.additionalParameters = additionalParameters;
	}

	@Override
	public Map getParameterMap() {
		Map m = new HashMap();

		m.put("url", this.url);
		m.put("action", this.action);
		m.put("requestBody", this.requestBody);
		m.put("desKey", this.desKey);
		m.put("rsaPublicKey", this.rsaPublicKey);
		m.put("additionalParameters", this.additionalParameters);
		m.put("username", this.username);
		m.put("password", this.password);

		return m;
	}

	@Override
	public BDClient getRequestClient() {
		// Creates a new client on every call, so boundary, key and temp-file state is not shared
		// between executes.
		return new HttpClient(this);
	}

	@Override
	public void setReadTimeOut(int seconds) {
		if(seconds<0){
			throw new IllegalArgumentException("timeout can not be negative");
		}
		// Converts seconds to milliseconds, so 5 becomes 5000.
		this.readTimeout=seconds*1000;
	}

	@Override
	public void setConnectTimeOut(int seconds) {
		if(seconds<0){
			throw new IllegalArgumentException("timeout can not be negative");
		}
		this.connectTimeout=seconds*1000;
	}

	@Override
	public int getReadTimeOut() {
		return this.readTimeout;
	}

	@Override
	public int getConnectTimeOut() {
		return this.connectTimeout;
	}
	
	public void setAuthorization(String username,String password) {
		// Rejects only the case where both are null; if exactly one is null, HttpClient sends no
		// Authorization header.
		if(username==null&&password==null){
			throw new RuntimeException("username,password is not allowed be null!");
		}
		this.username=username;
		this.password=password;
	}
}
