package com.vellelia.dee.api;

import com.vellelia.dee.util.BokeDeeHashMap;

import java.io.Serializable;

/**
 * Base of the parsed replies: the raw body, the parameters sent, and the error message the server
 * gives in a "msg" element when the call failed.
 */
public abstract class BokeDeeResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String msg;

	private String body;

	private BokeDeeHashMap params;

	public String getMsg() {
		return this.msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getBody() {
		return this.body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setParams(BokeDeeHashMap params) {
		this.params = params;
	}

	public boolean isSuccess() {
		return this.msg == null;
	}
}
