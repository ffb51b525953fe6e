// Stand-in for the Taobao TOP SDK (not served): com.taobao.api.TaobaoRequest, one API call and its parameters.
package com.taobao.api;

import java.util.Map;

public interface TaobaoRequest {

	/** The API's name, e.g. taobao.trades.sold.get. */
	String getApiMethodName();

	/** The parameters set, by their API names. */
	Map<String, String> getTextParams();

	Class<? extends TaobaoResponse> getResponseClass();
}
