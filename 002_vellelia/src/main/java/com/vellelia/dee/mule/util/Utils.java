package com.vellelia.dee.mule.util;

import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**
	 * Splits a data path such as "head.detail" into its segments; null or blank gives an empty
	 * list, which means the top level.
	 */
	public static List<String> parseTablePath(String dataPath) {
		List<String> paths = new ArrayList<String>();
		if (dataPath == null || dataPath.trim().length() == 0) {
			return paths;
		}
		for (String p : dataPath.trim().split("\\.")) {
			if (p.trim().length() > 0) {
				paths.add(p.trim());
			}
		}
		return paths;
	}
}
