/*
 * Source and target field descriptions for StrategyParser.parseStructure; each map is read by the
 * keys _ID, parentId, name and formula.
 */
package com.vellelia.dee.mule.listofmap.strategy;

import java.util.List;
import java.util.Map;

public class Structure {

	private List<Map<String,String>> sourceStructure;
	
	private List<Map<String,String>> targetStructure;

	public List<Map<String, String>> getSourceStructure() {
		return sourceStructure;
	}

	public void setSourceStructure(List<Map<String, String>> sourceStructure) {
		this.sourceStructure = sourceStructure;
	}

	public List<Map<String, String>> getTargetStructure() {
		return targetStructure;
	}

	public void setTargetStructure(List<Map<String, String>> targetStructure) {
		this.targetStructure = targetStructure;
	}
}
