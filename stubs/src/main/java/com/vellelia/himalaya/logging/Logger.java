// Stand-in for the maker's helper library: com.vellelia.himalaya.logging.Logger (hands on to java.util.logging).
package com.vellelia.himalaya.logging;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger log;

	private Logger(Class<?> c) {
		log = java.util.logging.Logger.getLogger(c.getName());
	}

	public static Logger getLogger(Class<?> c) {
		return new Logger(c);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void warn(String msg) {
		log.warning(msg);
	}

	public void warn(String msg, Throwable t) {
		log.log(Level.WARNING, msg, t);
	}
}
