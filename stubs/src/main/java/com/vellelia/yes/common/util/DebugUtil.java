// Stands in for the ERP host's debug log: writes to java.util.logging at level FINE.
package com.vellelia.yes.common.util;

import java.util.logging.Logger;

public class DebugUtil {
	private static final Logger LOG = Logger.getLogger(DebugUtil.class.getName());

	public static void debug(String msg) {
		LOG.fine(msg);
	}
}
