package com.vellelia.dee.integration.transformer.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Posts a UTF-8 body (the XStream XML of the dispatch steps) to a URL: the response body comes
 * back on status 200, any other status throws with that body.
 */
public class BokeDeePost {

	public String invokeHttp(String url, String body) {
		HttpClient hc = new HttpClient();
		PostMethod post = new PostMethod(url);
		try {
			post.setRequestEntity(new StringRequestEntity(body, null, "UTF-8"));
			int status = hc.executeMethod(post);
			if (status == 200) {
				return post.getResponseBodyAsString();
			}
			throw new RuntimeException("HTTP " + status + " from " + url + ": " + post.getResponseBodyAsString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			post.releaseConnection();
		}
	}
}
