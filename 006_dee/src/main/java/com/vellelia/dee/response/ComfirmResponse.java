/*
 * Response model carrying only a Boolean success flag, which stays null until its setter is
 * called.
 */
package com.vellelia.dee.response;

import com.vellelia.dee.api.BokeDeeResponse;

public class ComfirmResponse extends BokeDeeResponse {

	private static final long serialVersionUID = 7350570909737428869L;

	private Boolean isSucess;

	public Boolean getIsSucess() {
		return this.isSucess;
	}

	public void setIsSucess(Boolean isSucess) {
		this.isSucess = isSucess;
	}
}
