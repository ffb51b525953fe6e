/*
 * Holds two parameter maps for one request, protocalMustParams and applicationParams, each set and
 * read on its own; neither is created here, so both are null until set.
 */
package com.vellelia.dee.util;

public class RequestParametersHolder {
	private BokeDeeHashMap protocalMustParams;
	private BokeDeeHashMap applicationParams;

	public BokeDeeHashMap getProtocalMustParams() {
		return this.protocalMustParams;
	}

	public void setProtocalMustParams(BokeDeeHashMap protocalMustParams) {
		this.protocalMustParams = protocalMustParams;
	}

	public BokeDeeHashMap getApplicationParams() {
		return this.applicationParams;
	}

	public void setApplicationParams(BokeDeeHashMap applicationParams) {
		this.applicationParams = applicationParams;
	}
}
