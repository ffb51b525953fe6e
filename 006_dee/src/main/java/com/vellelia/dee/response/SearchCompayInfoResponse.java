/*
 * Response model holding a success flag and company information text, where the text is
 * URL-decoded as UTF-8 when it is set.
 */
package com.vellelia.dee.response;

import com.vellelia.dee.api.BokeDeeResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SearchCompayInfoResponse extends BokeDeeResponse {

	private static final long serialVersionUID = -376856420067016779L;
	private Boolean isSucess;
	private String companyInfo;

	public String getCompanyInfo() {
		return this.companyInfo;
	}

	public void setCompanyInfo(String companyInfo) {
		// The checked encoding exception is wrapped in a RuntimeException, so this setter declares
		// no checked exception, unlike the return-message setter in the account response.
		try {
			this.companyInfo = URLDecoder.decode(companyInfo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public Boolean getIsSucess() {
		return this.isSucess;
	}

	public void setIsSucess(Boolean isSucess) {
		this.isSucess = isSucess;
	}
}
