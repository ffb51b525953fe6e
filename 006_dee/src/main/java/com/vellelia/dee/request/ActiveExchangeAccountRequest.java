/*
 * Request for the account-activation API method. It sends no text parameters, building a new empty
 * map on each call, and names ActiveExchangeAccountResponse as its response class.
 */
package com.vellelia.dee.request;

import com.vellelia.dee.api.BokeDeeRequest;
import com.vellelia.dee.response.ActiveExchangeAccountResponse;

import java.util.HashMap;
import java.util.Map;

public class ActiveExchangeAccountRequest implements BokeDeeRequest {

    private String apiMethodName= "bokedee.active.account";
    
    
 
	@Override
	public String getApiMethodName() {
		return apiMethodName;
	}

	@Override
	public Class getResponseClass() {
		return ActiveExchangeAccountResponse.class;
	}

	@Override
	public Map<String, String> getTextParams() {
		Map<String,String> txtParams = new HashMap<String,String>();
		return txtParams;
		
	}

}
