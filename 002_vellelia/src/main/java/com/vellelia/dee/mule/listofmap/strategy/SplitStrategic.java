/*
 * Strategy for the split step: each map key is a target layer's last path segment, and its value
 * lists that layer's field names cut to their last segment.
 */
package com.vellelia.dee.mule.listofmap.strategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplitStrategic extends Strategy {

	private Map<String,List<String>> splitMap = new HashMap<String, List<String>>();

	public Map<String, List<String>> getSplitMap() {
		return splitMap;
	}

	public void setSplitMap(Map<String, List<String>> splitMap) {
		this.splitMap = splitMap;
	}
	
}
