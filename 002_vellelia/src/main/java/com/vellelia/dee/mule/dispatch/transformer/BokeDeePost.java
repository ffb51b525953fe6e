package com.vellelia.dee.mule.dispatch.transformer;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Posts a body (the XStream XML of the dispatch transformers, or a form line) in UTF-8 to a URL,
 * the way DispatchTransformer does: the response body comes back on status 200, any other status
 * throws with that body.
 */
public class BokeDeePost {

	public String invokeHttp(String url, String body) {
		HttpClient hc = new HttpClient();
		PostMethod post = new DispatchTransformer.UTF8PostMethod(url);
		post.setRequestBody(body);
		try {
			int status = hc.executeMethod(post);
			if (status == 200) {
				return post.getResponseBodyAsString();
			}
			throw new RuntimeException(post.getResponseBodyAsString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			post.releaseConnection();
		}
	}
}
