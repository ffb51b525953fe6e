package com.vellelia.dee.integration.transformer.extobject;

import org.apache.commons.logging.Log;

/**
 * The logger a script step gets as "deeLogger": writes through the step's log, each line tagged
 * with the step's name.
 */
public class DeeLogger {

	private final Log log;

	private final String transformerName;

	public DeeLogger(Log log, String transformerName) {
		this.log = log;
		this.transformerName = transformerName;
	}

	private String text(Object message) {
		return "[" + transformerName + "] " + message;
	}

	public void debug(Object message) {
		log.debug(text(message));
	}

	public void info(Object message) {
		log.info(text(message));
	}

	public void warn(Object message) {
		log.warn(text(message));
	}

	public void error(Object message) {
		log.error(text(message));
	}

	public void error(Object message, Throwable t) {
		log.error(text(message), t);
	}
}
