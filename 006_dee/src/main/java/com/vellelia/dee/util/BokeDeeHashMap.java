package com.vellelia.dee.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The request parameters: values of any type are kept as their text.
 */
public class BokeDeeHashMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public BokeDeeHashMap() {
		super();
	}

	public BokeDeeHashMap(Map<? extends String, ? extends String> m) {
		super(m);
	}

	public String put(String key, Object value) {
		return put(key, value == null ? null : value.toString());
	}
}
