/*
 * Company-search request that sends only bizData, unencoded, in a new HashMap. It throws a
 * RuntimeException when bizData is null and names SearchCompayInfoResponse as the response class.
 */
package com.vellelia.dee.request;

import com.vellelia.dee.api.BokeDeeRequest;
import com.vellelia.dee.response.SearchCompayInfoResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 搜索加入易配置中心的企业
 * 
 */
public class SearchCompayInfoRequest implements BokeDeeRequest {

	private String apiMethodName = "bokedee.search.company";
	private String bizData;

	@Override
	public String getApiMethodName() {
		return apiMethodName;
	}

	@Override
	public Class getResponseClass() {
		return SearchCompayInfoResponse.class;
	}

	@Override
	public Map<String, String> getTextParams() {
		Map<String, String> map = new HashMap<>();
		// Only null is rejected; an empty string is sent as it is.
		if (bizData == null) {
			throw new RuntimeException("bizData 不能为空");
		}
		map.put("bizData", bizData);
		return map;

	}
	

	public String getBizData() {
		return bizData;
	}

	public void setBizData(String bizData) {
		this.bizData = bizData;
	}

}
