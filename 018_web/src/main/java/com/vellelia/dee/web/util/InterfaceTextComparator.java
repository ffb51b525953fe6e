/*
 * Orders maps by their text value in natural String order. Any argument that is not a Map, null
 * included, makes compare throw IllegalArgumentException naming both arguments' classes.
 */
package com.vellelia.dee.web.util;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Map;

public class InterfaceTextComparator implements Comparator{

	@Override
	public int compare(Object o1, Object o2) {
		if (o1 instanceof Map && o2 instanceof Map){
			Map map1 = (Map) o1;
			Map map2 = (Map) o2;
			return ((String) map1.get("text")).compareTo((String) map2.get("text"));
		}
		
		throw new IllegalArgumentException(MessageFormat.format(
                "Expected java.lang.Map instance, but was {0} and {1}",
                ClassUtils.getShortClassName(o1,"<null>"),
                ClassUtils.getShortClassName(o2,"<null>")));
        
	}

}
