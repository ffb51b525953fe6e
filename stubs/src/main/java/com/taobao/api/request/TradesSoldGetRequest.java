// Stand-in for the Taobao TOP SDK (not served): com.taobao.api.request.TradesSoldGetRequest, the call taobao.trades.sold.get (a seller's sold trades).
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.response.TradesSoldGetResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes only four parameters; the SDK's request takes more, such as created-time bounds, and
 * requires fields.
 */
public class TradesSoldGetRequest implements TaobaoRequest {

	private String fields;

	private String status;

	private Long pageNo;

	private Long pageSize;

	public void setFields(String fields) {
		this.fields = fields;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPageNo(Long pageNo) {
		this.pageNo = pageNo;
	}

	public void setPageSize(Long pageSize) {
		this.pageSize = pageSize;
	}

	public String getApiMethodName() {
		return "taobao.trades.sold.get";
	}

	public Map<String, String> getTextParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fields", fields);
		params.put("status", status);
		params.put("page_no", pageNo == null ? null : pageNo.toString());
		params.put("page_size", pageSize == null ? null : pageSize.toString());
		return params;
	}

	public Class<? extends TaobaoResponse> getResponseClass() {
		return TradesSoldGetResponse.class;
	}
}
