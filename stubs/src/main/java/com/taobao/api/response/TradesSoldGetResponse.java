// Stand-in for the Taobao TOP SDK (not served): com.taobao.api.response.TradesSoldGetResponse, the trades of taobao.trades.sold.get.
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Trade;

import java.util.List;

public class TradesSoldGetResponse extends TaobaoResponse {

	private List<Trade> trades;

	private Long totalResults;

	public List<Trade> getTrades() {
		return trades;
	}

	public Long getTotalResults() {
		return totalResults;
	}
}
