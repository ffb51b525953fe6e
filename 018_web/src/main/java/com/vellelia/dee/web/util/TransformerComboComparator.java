/*
 * Orders Map elements by their "text" String, ignoring case; a non-Map element or a null text
 * throws.
 */
package com.vellelia.dee.web.util;

import java.util.Comparator;
import java.util.Map;

/**
 * 转换器下拉框排序
 */
public class TransformerComboComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		Map map1 = (Map) o1;
		Map map2 = (Map) o2;
		String val1 = (String) map1.get("text");
		String val2 = (String) map2.get("text");
		return val1.compareToIgnoreCase(val2);
	}

}
