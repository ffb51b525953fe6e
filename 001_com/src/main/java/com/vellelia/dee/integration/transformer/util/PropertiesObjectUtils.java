package com.vellelia.dee.integration.transformer.util;

import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;

/**
 * Holds the PropertiesObject of the flow running on the current thread; the start node sets it.
 */
public class PropertiesObjectUtils {

	private static final ThreadLocal<PropertiesObject> CURRENT = new ThreadLocal<PropertiesObject>();

	public static PropertiesObject getCurrentPropertiesObject() {
		return CURRENT.get();
	}

	public static void setCurrentPropertiesObject(PropertiesObject po) {
		CURRENT.set(po);
	}
}
