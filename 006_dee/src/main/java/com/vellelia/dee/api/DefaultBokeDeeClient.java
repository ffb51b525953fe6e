/*
 * Sends signed form POSTs to a configured server and turns the reply into a typed response.
 * execute calls doPost, which merges the request's text params with the protocol params (method,
 * version "1.0", format, sign method), adds an MD5 signature when signMethod is "md5", and posts
 * them. doPost hands back a map holding the raw reply, both parameter maps and the URL. execute
 * then parses the reply with an XML parser built for the request's response class, attaches the
 * body and params, and logs unsuccessful results. calSendParam builds the same signed parameter
 * set but returns it as a query string instead of sending it.
 */
package com.vellelia.dee.api;

import com.vellelia.dee.parser.xml.ObjectXmlParser;
import com.vellelia.dee.util.BokeDeeHashMap;
import com.vellelia.dee.util.BokeDeeLogger;
import com.vellelia.dee.util.BokeDeeUtils;
import com.vellelia.dee.util.RequestParametersHolder;
import com.vellelia.dee.util.WebUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DefaultBokeDeeClient {

	private static final String FORMAT = "format";
	private static final String METHOD = "method";
	private static final String VERSION = "v";
	private static final String SIGN = "sign";
	private static final String SIGN_METHOD = "sign_method";

	private String serverUrl;

	private String appSecret;

	private String format = "xml";

	private String signMethod = "md5";

	/**
	 * Passed with readTimeout to WebUtils.doPost on every call to doPost.
	 */
	private int connectTimeout = 0;

	private int readTimeout = 0;

	/**
	 * Sets only the secret, so serverUrl stays null; calSendParam still works because it builds a
	 * query string without posting.
	 */
	public DefaultBokeDeeClient(String appSecret) {

		this.appSecret = appSecret;

	}

	public DefaultBokeDeeClient(String serverUrl, String appSecret) {
		this.appSecret = appSecret;
		this.serverUrl = serverUrl;
	}

	/**
	 * Each longer constructor delegates to the next shorter one, then overrides one more default.
	 */
	public DefaultBokeDeeClient(String serverUrl, String appSecret, String format) {
		this(serverUrl, appSecret);
		this.format = format;
	}

	public DefaultBokeDeeClient(String serverUrl, String appSecret, String format, int connectTimeout, int readTimeout){
		this(serverUrl, appSecret, format);
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public DefaultBokeDeeClient(String serverUrl, String appSecret, String format, int connectTimeout,
			int readTimeout, String signMethod) {
		this(serverUrl, appSecret, format, connectTimeout, readTimeout);
		this.signMethod = signMethod;
	}

	/**
	 * Returns null when doPost gives no map or the reply is null or blank, otherwise the parsed
	 * response; the cast to T is unchecked, so a caller assigning to the wrong subtype gets a
	 * ClassCastException at its own assignment.
	 */
	public <T extends BokeDeeResponse> T execute(BokeDeeRequest request) throws ApiException {

		Map<String,Object> rt = doPost(request);
		if(rt == null){
			return null;
		}
		BokeDeeParser parser = new ObjectXmlParser(request.getResponseClass());

		BokeDeeResponse tRsp = null;
		try {
			// A null or whitespace-only reply skips parsing, which leaves tRsp null so execute
			// returns null.
			if(rt.get("rsp")== null || "".equals(((String)rt.get("rsp")).trim())) {

			}else {
				tRsp = (BokeDeeResponse)parser.parse((String)rt.get("rsp"));
				// 获取 body 参数
				tRsp.setBody((String)rt.get("rsp"));

			}
		} catch (RuntimeException e) {
			// Logs the raw reply before rethrowing, so a parse failure keeps the text that caused
			// it.
			BokeDeeLogger.logBizError((String)rt.get("rsp"));
			throw e;
		}
		if(tRsp != null){
			// 获取 实际发送内容 参数
			tRsp.setParams((BokeDeeHashMap)rt.get("textParams"));
			if(!tRsp.isSuccess()){
				BokeDeeLogger.logBizError(tRsp.getBody());
				// logErrorScene receives the whole doPost map (reply, both param maps, URL)
				// together with the secret.
				BokeDeeLogger.logErrorScene(rt,tRsp,this.appSecret);
			}
		}
		return (T) tRsp;
	}

	/**
	 * Repeats the parameter building and signing steps of doPost; the two must stay in step, or
	 * this query string will differ from what is actually posted.
	 */
	public String calSendParam(BokeDeeRequest request) throws ApiException, IOException {

		RequestParametersHolder requestHolder = new RequestParametersHolder();
		BokeDeeHashMap appParams = new BokeDeeHashMap(request.getTextParams());
		requestHolder.setApplicationParams(appParams);

		/**
		 * 重要：客户端需要保证这些必须的参数存在！
		 */
		BokeDeeHashMap protocalMustParams = new BokeDeeHashMap();
		protocalMustParams.put(METHOD, request.getApiMethodName());
		protocalMustParams.put(VERSION, "1.0");
		protocalMustParams.put(FORMAT, format);
		protocalMustParams.put(SIGN_METHOD, signMethod);
		requestHolder.setProtocalMustParams(protocalMustParams);

		try {
			if("md5".equals(signMethod)){
				// SIGN is put only after the signature is computed from the holder and appSecret;
				// with any other signMethod no sign parameter is sent.
				protocalMustParams.put(SIGN, BokeDeeUtils.signTopRequestNew(requestHolder,appSecret));
			}
		} catch (IOException e) {

		}
		BokeDeeHashMap allParams = new BokeDeeHashMap();
		allParams.putAll(appParams);
		// Protocol params go in last, so an application param named method, v, format, sign_method
		// or sign is overwritten by the protocol value.
		allParams.putAll(protocalMustParams);
		return WebUtils.buildQuery(allParams,"UTF-8");


	}

	private Map<String,Object> doPost(BokeDeeRequest request) throws ApiException {

		Map<String,Object> result = new HashMap<String,Object>();

		RequestParametersHolder requestHolder = new RequestParametersHolder();
		BokeDeeHashMap appParams = new BokeDeeHashMap(request.getTextParams());
		requestHolder.setApplicationParams(appParams);

		/**
		 * 重要：客户端需要保证这些必须的参数存在！
		 */
		BokeDeeHashMap protocalMustParams = new BokeDeeHashMap();
		protocalMustParams.put(METHOD, request.getApiMethodName());
		protocalMustParams.put(VERSION, "1.0");
		protocalMustParams.put(FORMAT, format);
		protocalMustParams.put(SIGN_METHOD, signMethod);
		requestHolder.setProtocalMustParams(protocalMustParams);

		try {
			if("md5".equals(signMethod)){
				protocalMustParams.put(SIGN, BokeDeeUtils.signTopRequestNew(requestHolder,appSecret));
			}
		} catch (IOException e) {

		}
		String rsp = null;
		try {
			BokeDeeHashMap allParams = new BokeDeeHashMap();
			allParams.putAll(appParams);
			allParams.putAll(protocalMustParams);
			// Any IOException from the network call is rethrown wrapped in an ApiException.
			rsp = WebUtils.doPost(serverUrl, allParams, connectTimeout, readTimeout);
		} catch (IOException e) {
			throw new ApiException(e);
		}
		result.put("rsp",rsp);
		// execute reads the "rsp" and "textParams" keys back by these exact names.
		result.put("textParams",appParams);
		result.put("protocalMustParams",protocalMustParams);
		result.put("url",this.serverUrl);
		return result;
	}
}
