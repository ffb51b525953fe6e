package com.vellelia.dee.integration.transformer.extobject;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of one flow run. One instance is shared by the channels of an integration
 * context, so the values are kept per thread: a run sees only its own, and destroyPropertie ends
 * them when the run is over.
 */
public class PropertiesObject {

	private final ThreadLocal<Map<String, Object>> properties = new ThreadLocal<Map<String, Object>>();

	private Map<String, Object> current() {
		Map<String, Object> map = properties.get();
		if (map == null) {
			map = new HashMap<String, Object>();
			properties.set(map);
		}
		return map;
	}

	public Object getPropertie(String key) {
		Map<String, Object> map = properties.get();
		return map == null ? null : map.get(key);
	}

	public void setPropertie(String key, Object value) {
		current().put(key, value);
	}

	public void removePropertie(String key) {
		Map<String, Object> map = properties.get();
		if (map != null) {
			map.remove(key);
		}
	}

	/**
	 * Null until the current run sets a property.
	 */
	public Map<String, Object> getAllProperties() {
		return properties.get();
	}

	public void putAllProperties(Map<? extends String, ? extends Object> map) {
		current().putAll(map);
	}

	public void clearAllProperties() {
		Map<String, Object> map = properties.get();
		if (map != null) {
			map.clear();
		}
	}

	public void destroyPropertie() {
		properties.remove();
	}
}
