/*
 * One order line. getTextParams checks that the material code is set and returns a one-entry map
 * keyed by this class's simple name, holding the LOL_MATERIAL_CODE fragment that LogisticOrder
 * wraps.
 */
package com.vellelia.dee.api.domain;

import com.vellelia.dee.api.BokeDeeObject;

import java.util.HashMap;
import java.util.Map;

public class LogisticOrderItem extends BokeDeeObject{

	private static final long serialVersionUID = 1L;

	private String lolMaterialCode;
	
	private String lolMaterialName;
	
	private String lolMaterialUnit;
	
	private Double lolExpectQty;
	
	/**
	 * @return the lolMaterialCode
	 */
	public String getLolMaterialCode() {
		return lolMaterialCode;
	}

	/**
	 * @param lolMaterialCode the lolMaterialCode to set
	 */
	public void setLolMaterialCode(String lolMaterialCode) {
		this.lolMaterialCode = lolMaterialCode;
	}

	public Map<String, String> getTextParams() {
		Map<String,String> orderItem = new HashMap<String,String>();

		String orderItemString = "";
		// A null code throws a RuntimeException naming the field; an empty string passes and
		// yields an empty element.
		if(lolMaterialCode == null){
			throw new RuntimeException("当前API[lolMaterialCode]字段不能为空");
		}else{
			orderItemString += "<LOL_MATERIAL_CODE>"+this.lolMaterialCode+"</LOL_MATERIAL_CODE>";
		}
		
		orderItem.put(LogisticOrderItem.class.getSimpleName(), orderItemString);
		return orderItem;
	}
}
