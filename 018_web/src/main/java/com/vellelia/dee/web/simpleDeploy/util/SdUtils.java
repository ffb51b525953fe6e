/*
 * Packs three strings into a raw HashMap under the keys one, two and four.
 */
package com.vellelia.dee.web.simpleDeploy.util;

import java.util.HashMap;
import java.util.Map;

public class SdUtils {
	public static Map mapKeyMappingGe(String one, String two, String four)
	{
		Map map = new HashMap();
		map.put("one", one);
		map.put("two", two);
		map.put("four", four);

		return map;
	}
}
