package com.vellelia.dee.util;

import com.vellelia.dee.api.BokeDeeResponse;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs failed calls; the app secret is never written.
 */
public class BokeDeeLogger {

	private static final Log log = LogFactory.getLog(BokeDeeLogger.class);

	public static void logBizError(String rsp) {
		log.error(rsp);
	}

	/**
	 * @param rt the url, "textParams" and "protocalMustParams" that were sent
	 */
	public static void logErrorScene(Map<String, Object> rt, BokeDeeResponse rsp, String appSecret) {
		log.error("url=" + rt.get("url") + ", params=" + rt.get("textParams") + ", protocol="
				+ rt.get("protocalMustParams") + ", msg=" + rsp.getMsg());
	}
}
