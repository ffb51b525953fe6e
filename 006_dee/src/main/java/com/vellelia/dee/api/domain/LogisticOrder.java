/*
 * Holds a logistic order header and its item list, and turns them into one XML-style string stored
 * under the key "bizData". Callers fill the type, organisation code, order time and items through
 * the setters, then call getTextParams. It checks the required values, writes the header tags,
 * appends each item's own text inside a LOGISTICORDERITEM element, and wraps everything in a
 * LOGISTICORDER root. A missing required value throws a RuntimeException before any map is built.
 */
package com.vellelia.dee.api.domain;

import com.vellelia.dee.api.BokeDeeObject;
import com.vellelia.dee.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogisticOrder extends BokeDeeObject{

	private static final long serialVersionUID = 8463250960482951142L;
	
    private String lohOrgCode;
	
	private Date lohOrderDatetime;
	
	private String lohType;
	
	private String lohDeliveryMode;
	
	private String lohOwnerCode;
	
	private String lohOutboundTxTypCode;
	
	private String lohOutboundFlowHeaderCode;
	
	private String lohInboundTxTypeCode;
	
	private String lohInboundFlowHeaderCode;
	
	private String lohEmergencyDegreeCode;
	
	private String lohOwnerNo;
	
	private String lohVendorCode;
	
	private String lohCustomerCode;
	
	private Double lohTotalGrossWeight;
	
	private Double lohTotalNetWeight;
	
	private Double lohTotalCubage;
	
	private Double lohTotalAmount;
	
	private Double lohTotalPacks;
	
	private String lohRemark;
	
	private String lohOwnerSystemName;
	
	private String lohCashOnDelivery;
	
	private Double lohCodTotal;
	
	private Double lohCodByMachine;
	
	private Double lohCodByCash;
	
	private String lohRouteCode;
	
	private String lohRefNo;
	
	private String lohExpectUnloadDateReq;
	
	private String lohExpectUnloadTimeReq;
	
	/**
	 * Required: getTextParams rejects a null or empty list, and emits the items in list order.
	 */
	private List<LogisticOrderItem> logisticOrderItem;
	
	/**
	 * @return the logisticOrderItem
	 */
	public List<LogisticOrderItem> getLogisticOrderItem() {
		return logisticOrderItem;
	}

	/**
	 * @param logisticOrderItem the logisticOrderItem to set
	 */
	public void setLogisticOrderItem(List<LogisticOrderItem> logisticOrderItem) {
		this.logisticOrderItem = logisticOrderItem;
	}

	/**
	 * @return the lohType
	 */
	public String getLohType() {
		return lohType;
	}

	/**
	 * @param lohType the lohType to set
	 */
	public void setLohType(String lohType) {
		this.lohType = lohType;
	}

	/**
	 * @param lohOrgCode the lohOrgCode to set
	 */
	public void setLohOrgCode(String lohOrgCode) {
		this.lohOrgCode = lohOrgCode;
	}

	/**
	 * @param lohOrderDatetime the lohOrderDatetime to set
	 */
	public void setLohOrderDatetime(Date lohOrderDatetime) {
		this.lohOrderDatetime = lohOrderDatetime;
	}

	/**
	 * Checks run in a fixed order (items, lohType, lohOrgCode, lohOrderDatetime), so only the
	 * first missing value is reported; on success a new single-entry map is returned.
	 */
	public Map<String, String> getTextParams() {

		if(logisticOrderItem == null || logisticOrderItem.isEmpty()){
			throw new RuntimeException("当前API[logisticOrderItem]字段不能为空");
		}

		// Header tags are appended in a fixed order: LOH_TYPE, LOH_ORG_CODE, LOH_ORDER_DATE_TIME,
		// then LOH_DELIVERY_MODE.
		String orderHeaderContent = "";
		
		if(lohType == null){
			throw new RuntimeException("当前API[lohType]字段不能为空");
		}else{
			orderHeaderContent += "<LOH_TYPE>"+this.lohType+"</LOH_TYPE>";
		}
		
		if(lohOrgCode == null){
			throw new RuntimeException("当前API[lohOrgCode]字段不能为空");
		}else{
			orderHeaderContent += "<LOH_ORG_CODE>"+this.lohOrgCode+"</LOH_ORG_CODE>";
		}
		if(lohOrderDatetime == null){
			throw new RuntimeException("当前API[lohOrderDatetime]字段不能为空");
		}else{
			orderHeaderContent += "<LOH_ORDER_DATE_TIME>"+DateUtils.contertDateToString(this.lohOrderDatetime)+"</LOH_ORDER_DATE_TIME>";
		}
		
		// Delivery mode is optional; a null value still writes an empty element, so the tag is
		// always present.
		if(lohDeliveryMode != null){
			orderHeaderContent += "<LOH_DELIVERY_MODE>"+this.lohDeliveryMode+"</LOH_DELIVERY_MODE>";
		}else{
			orderHeaderContent += "<LOH_DELIVERY_MODE></LOH_DELIVERY_MODE>";
		}
		
		String logisticOrderItemHeader = "<"+LogisticOrderItem.class.getSimpleName().toUpperCase()+">";
		String logisticOrderItemEnd = "</"+LogisticOrderItem.class.getSimpleName().toUpperCase()+">";
		String orderItemString = "";
		// building each item also validates its required fields
		for(LogisticOrderItem loi : logisticOrderItem){
			// Each item contributes whatever its map holds under the key "LogisticOrderItem"; for
			// items A and B this gives
			// "<LOGISTICORDERITEM>A</LOGISTICORDERITEM><LOGISTICORDERITEM>B</LOGISTICORDERITEM>".
			orderItemString += logisticOrderItemHeader + loi.getTextParams().get(LogisticOrderItem.class.getSimpleName())+logisticOrderItemEnd;
		}
		
		Map<String,String> map = new HashMap<String,String>();
		// the whole order goes as bizData, rooted at the class name in upper case as a material's
		String root = LogisticOrder.class.getSimpleName().toUpperCase();
		// Produces "<LOGISTICORDER>" followed by the header tags, then the item elements, then
		// "</LOGISTICORDER>".
		map.put("bizData", "<"+root+">"+orderHeaderContent+orderItemString+"</"+root+">");
		return map;
	}
}
