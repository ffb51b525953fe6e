package com.vellelia.dee.web.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map whose String keys are found whatever their case: "NAME", "name" and "Name" are one key.
 * Keys keep the case they were first put with, and the entries keep their order.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CaseInsensitiveHashMap extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    /** lower-cased key -> the key as stored */
    private final Map<Object, Object> lowerCaseMap = new HashMap<>();

    public CaseInsensitiveHashMap() {
    }

    private static Object lower(Object key) {
        return key instanceof String ? ((String) key).toLowerCase() : key;
    }

    private Object stored(Object key) {
        Object k = lowerCaseMap.get(lower(key));
        return k == null ? key : k;
    }

    @Override
    public boolean containsKey(Object key) {
        return lowerCaseMap.containsKey(lower(key));
    }

    @Override
    public Object get(Object key) {
        return super.get(stored(key));
    }

    @Override
    public Object put(Object key, Object value) {
        Object k = lowerCaseMap.get(lower(key));
        if (k == null) {
            lowerCaseMap.put(lower(key), key);
            k = key;
        }
        return super.put(k, value);
    }

    @Override
    public void putAll(Map m) {
        for (Object e : m.entrySet()) {
            put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        Object k = lowerCaseMap.remove(lower(key));
        return k == null ? null : super.remove(k);
    }

    @Override
    public void clear() {
        lowerCaseMap.clear();
        super.clear();
    }
}
