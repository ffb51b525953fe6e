/*
 * Keeps a MessageHeaders raw map and a PropertiesObject in step: the constructor copies the
 * object's properties into the raw map, and put, putAll, remove and clear apply each change to
 * both stores. Reads prefer the raw map and fall back to the properties object.
 */
package org.springframework.messaging;

import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;

import java.io.Serializable;
import java.util.Map;

import org.springframework.util.Assert;

public class DeeMessageHeaders implements Serializable {
	private static final long serialVersionUID = 7626662222285796801L;
	
	private MessageHeaders headers;
	private PropertiesObject po;
	
	public DeeMessageHeaders(MessageHeaders headers, PropertiesObject po) {
		Assert.notNull(po, "PropertiesObject is not allow be null!");
		this.headers = headers;
		this.po = po;
		if (po.getAllProperties() != null) {
			this.headers.getRawHeaders().putAll(po.getAllProperties());
			// The key is dropped only from the raw map, so get still finds it through the
			// properties fallback.
			this.headers.getRawHeaders().remove("origin_payload");
		}
	}
	
	public Map<String, Object> getRawHeaders() {
		return this.headers.getRawHeaders();
	}
	
	public void putAll(Map<? extends String, ? extends Object> map) {
		this.headers.getRawHeaders().putAll(map);
		this.po.putAllProperties(map);
	}
	
	public Object get(String key) {
		// containsKey rather than a null check, so a key mapped to null returns null without
		// consulting the properties object.
		if (this.headers.getRawHeaders().containsKey(key)) {
			return this.headers.getRawHeaders().get(key); 
		} else {
			return this.po.getPropertie(key);
		}
	}
	
	public Object put(String key, Object value) {
		this.po.setPropertie(key, value);
		// Returns the raw map's previous value for the key.
		return this.headers.getRawHeaders().put(key, value);
	}
	
	public void clear() {
		this.headers.getRawHeaders().clear();
		this.po.clearAllProperties();
	}
	
	public void remove(String key) {
		this.headers.getRawHeaders().remove(key);
		this.po.removePropertie(key);
	}
	
}
