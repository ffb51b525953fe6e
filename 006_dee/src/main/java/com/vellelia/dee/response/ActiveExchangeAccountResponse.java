/*
 * Response model holding a success flag and a return message; the message setter URL-decodes its
 * input as UTF-8 before storing it, so "a+b" is stored as "a b".
 */
package com.vellelia.dee.response;

import com.vellelia.dee.api.BokeDeeResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ActiveExchangeAccountResponse extends BokeDeeResponse {

	private static final long serialVersionUID = 7422174370859504868L;

	private Boolean isSucess;
	private String returnMessage;

	public Boolean getIsSucess() {
		return this.isSucess;
	}

	public void setIsSucess(Boolean isSucess) {
		this.isSucess = isSucess;
	}

	public String getReturnMessage() {
		return this.returnMessage;
	}

	public void setReturnMessage(String returnMessage)
			throws UnsupportedEncodingException {
		// A null argument is ignored, so the earlier message stays in place rather than being
		// cleared.
		if (returnMessage != null) {
			this.returnMessage = URLDecoder.decode(returnMessage, "UTF-8");
		}

	}
}
