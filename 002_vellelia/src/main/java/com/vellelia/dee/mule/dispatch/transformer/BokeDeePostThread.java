package com.vellelia.dee.mule.dispatch.transformer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One BokeDeePost of vo to url on a worker of the multi-thread dispatch; a failure is logged,
 * since nobody waits for it.
 */
public class BokeDeePostThread implements Runnable {

	private static final Log logger = LogFactory.getLog(BokeDeePostThread.class);

	private String url;

	private String vo;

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
