/*
 * Strategy fixed to operator "group", plus the detail field that StrategyParser fills with a layer
 * path or its last segment.
 */
package com.vellelia.dee.mule.listofmap.strategy;

public class GroupStrategy extends Strategy {
	
	private String detailField;
	
	public GroupStrategy() {
		setOperator("group");
	}

	public String getDetailField() {
		return detailField;
	}

	public void setDetailField(String detailField) {
		this.detailField = detailField;
	}

}
