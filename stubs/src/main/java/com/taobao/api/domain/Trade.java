// Stand-in for the Taobao TOP SDK (not served): com.taobao.api.domain.Trade, one trade as taobao.trades.sold.get returns it.
package com.taobao.api.domain;

import java.io.Serializable;

public class Trade implements Serializable {

	private Long tid;

	private String status;

	private String buyerNick;

	private String payment;

	public Long getTid() {
		return tid;
	}

	public String getStatus() {
		return status;
	}

	public String getBuyerNick() {
		return buyerNick;
	}

	public String getPayment() {
		return payment;
	}
}
