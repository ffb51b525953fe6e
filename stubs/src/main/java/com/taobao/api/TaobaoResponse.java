// Stand-in for the Taobao TOP SDK (not served): com.taobao.api.TaobaoResponse, the answer of one call with its error codes.
package com.taobao.api;

public abstract class TaobaoResponse {

	private String errorCode;

	private String msg;

	private String subCode;

	private String subMsg;

	private String body;

	public boolean isSuccess() {
		return errorCode == null && subCode == null;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMsg() {
		return msg;
	}

	public String getSubCode() {
		return subCode;
	}

	public String getSubMsg() {
		return subMsg;
	}

	/** The answer as the server sent it. */
	public String getBody() {
		return body;
	}

	void setError(String errorCode, String msg, String subCode, String subMsg) {
		this.errorCode = errorCode;
		this.msg = msg;
		this.subCode = subCode;
		this.subMsg = subMsg;
	}

	void setBody(String body) {
		this.body = body;
	}
}
