package com.vellelia.dee.integration.transformer.http;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One asynchronous BokeDeePost of vo to url; a failure is logged, since nobody waits for it.
 */
public class BokeDeePostThread implements Runnable {

	private static final Log logger = LogFactory.getLog(BokeDeePostThread.class);

	private String url;

	private String vo;

	@Override
	public void run() {
		try {
			new BokeDeePost().invokeHttp(url, vo);
		} catch (RuntimeException e) {
			logger.error("post to " + url + " failed", e);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVo(String vo) {
		this.vo = vo;
	}
}
