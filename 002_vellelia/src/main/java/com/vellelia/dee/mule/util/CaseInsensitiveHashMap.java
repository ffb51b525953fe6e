package com.vellelia.dee.mule.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map whose String keys are matched ignoring case; each key keeps the case it was first put
 * with.
 */
public class CaseInsensitiveHashMap<V> extends LinkedHashMap<String, V> {

	private static final long serialVersionUID = 1L;

	/** lower-case key to the key as stored */
	private final Map<String, String> lowerCaseMap = new HashMap<String, String>();

	private static String lower(Object key) {
		return key == null ? null : key.toString().toLowerCase();
	}

	@Override
	public boolean containsKey(Object key) {
		return lowerCaseMap.containsKey(lower(key));
	}

	@Override
	public V get(Object key) {
		return super.get(lowerCaseMap.get(lower(key)));
	}

	@Override
	public V put(String key, V value) {
		String old = lowerCaseMap.put(lower(key), key);
		V oldValue = super.remove(old);
		super.put(key, value);
		return oldValue;
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> m) {
		for (Map.Entry<? extends String, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		return super.remove(lowerCaseMap.remove(lower(key)));
	}

	@Override
	public void clear() {
		lowerCaseMap.clear();
		super.clear();
	}
}
