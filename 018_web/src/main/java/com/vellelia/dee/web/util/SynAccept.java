/*
 * Holds one process-wide boolean flag, initially false, in a lazily created singleton; getInstance
 * is synchronized so concurrent first calls share one instance.
 */
package com.vellelia.dee.web.util;

public class SynAccept {
	private static SynAccept synAccept = null;
	private boolean isSynAccept = false;

	private SynAccept() {
	}

	public synchronized static SynAccept getInstance() {
		if (synAccept == null) {
			synAccept = new SynAccept();
		}
		return synAccept;
	}

	public boolean isSynAccept() {
		return isSynAccept;
	}

	public void setSynAccept(boolean isSynAccept) {
		this.isSynAccept = isSynAccept;
	}
}
