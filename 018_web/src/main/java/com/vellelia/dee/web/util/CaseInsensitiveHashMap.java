package com.vellelia.dee.web.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map whose String keys are found whatever their case: "NAME", "name" and "Name" are one key.
 * Keys are kept in lower case (IgnoreCaseListOfMap "turns all keys of the map to lower case", and
 * the wizards' key mappings read the lower-case names after it), and the entries keep their order.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CaseInsensitiveHashMap extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveHashMap() {
    }

    private static Object lower(Object key) {
        return key instanceof String ? ((String) key).toLowerCase() : key;
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(lower(key));
    }

    @Override
    public Object get(Object key) {
        return super.get(lower(key));
    }

    @Override
    public Object put(Object key, Object value) {
        return super.put(lower(key), value);
    }

    @Override
    public void putAll(Map m) {
        for (Object e : m.entrySet()) {
            put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        return super.remove(lower(key));
    }
}
