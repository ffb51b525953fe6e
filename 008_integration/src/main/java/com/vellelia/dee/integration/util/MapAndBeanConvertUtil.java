/*
 * Converts between JavaBeans and maps by reflection, in both directions. describeBean reads each
 * getter that has a matching setter into a map keyed by property name, and goes through
 * describeBeanArray for arrays of objects. mapToObject builds an instance from a map by matching
 * the class's declared fields to lowercased keys; it goes through listToObjectArray for list
 * values in array fields and calls itself for nested maps. The String overloads only resolve the
 * class by name and delegate.
 */
package com.vellelia.dee.integration.util;

import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapAndBeanConvertUtil {
	
	/**
	 * Each element is described in turn, so list index i holds the map for array element i.
	 */
	public static List<Map<String, Object>> describeBeanArray(Object[] os){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
		for (Object o : os) {
			Map<String, Object> m = describeBean(o);
			list.add(m);
		}
		return list;
	}
	
    /**     
     * 将一个 JavaBean 对象转化为一个 Map 
     * @param object 要转化的JavaBean 对象     
     * @return 转化出来的 Map 对象 
     */ 
    public static Map<String, Object> describeBean(Object object){     
        Map<String, Object> props = new HashMap<String, Object>(); 

        for (int i = 0; i < object.getClass().getMethods().length; i++) {
			Method method = object.getClass().getMethods()[i];
			// getClass passes this test but has no setClass setter, so the setter check below
			// drops it.
			if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
				String field =  method.getName().startsWith("is") ? method.getName().substring(2) : method.getName().substring(3);
				String setter = "set" + field;
				try{
					object.getClass().getMethod(setter, method.getReturnType());
				} catch(NoSuchMethodException e){
					continue;
				}
				// Only the first letter is lowered, so getUserName gives userName and getURL gives
				// uRL.
				field = field.substring(0, 1).toLowerCase() + field.substring(1);
				try {
					Object o = method.invoke(object);
					// If the getter returns null, this line throws inside the try and the property
					// is left out of the map; arrays of primitives are stored as they are.
					if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()){
						props.put(field, describeBeanArray((Object[])method.invoke(object)));
					} else {
						props.put(field, method.invoke(object));
					}
				} catch (Exception e){
					continue;
				}
			}
		}     
        return props; 
    }
    
	@SuppressWarnings("rawtypes")
	public static <T> T[] listToObjectArray(String className, List ld) throws Exception{
		Class c = null;
		c = Class.forName(className);
		return listToObjectArray(c, ld);
	}
	
	@SuppressWarnings({ "rawtypes" })
	public static  <T> T[] listToObjectArray(Class c, List ld) throws Exception{
		// An array class is reduced to its element type, so both forms produce the same result.
		if (c.isArray()){
			c = c.getComponentType();
		}
		int size = ld.size();
		Object[] os = new Object[size];
		for (int i = 0; i < size; i++ ) {
			Object o = ld.get(i);
			if (o instanceof Map){
				Map m = (Map)ld.get(i);
				os[i] = mapToObject(c, m);
			} else {
				os[i] = o;
			}
		}
		// The result's runtime type is the element class, so an element not assignable to it makes
		// System.arraycopy throw ArrayStoreException.
		T[] copy = (T[]) Array.newInstance(c, size); 
		System.arraycopy(os, 0, copy, 0, Math.min(os.length, size)); 
		return copy; 
	}
	
	@SuppressWarnings("rawtypes")
	public static Object mapToObject(String className, Map md) throws Exception {
		Class c = null;
		c = Class.forName(className);
		return mapToObject(c, md);
	}
	
	@SuppressWarnings("rawtypes")
	public static Object mapToObject(Class c, Map md) throws Exception{
		// Lowercasing the keys lets a key such as UserName fill the field userName; newInstance
		// needs an accessible no-argument constructor.
		md = mapKeyLowercase(md);
		Object o = c.newInstance();
		// Only fields declared by this class are filled, not inherited ones, and keys with no
		// matching field are ignored.
		for (int i = 0; i < o.getClass().getDeclaredFields().length; i++) {
			Field field = o.getClass().getDeclaredFields()[i];
			field.setAccessible(true);
			String lfieldName = field.getName().toLowerCase();
			Object v  = md.get(lfieldName);
			// A null or absent value leaves the field at its default.
			if (v != null){
				if (field.getType().isArray() && v instanceof List){
					v = listToObjectArray(field.getType().getComponentType(), (List)v);
				} else if (!field.getType().getName().startsWith("java") && v instanceof Map){
					v = mapToObject(field.getType(), (Map)v);
				}
				ReflectUtil.setFieldValue(o, field.getName(), v);
			}
		}
		return  o; 
	} 
	
	/**
	 * key全部转化成小写
	 * @param map
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map mapKeyLowercase(Map map) {
		Map m = new HashMap();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			// Keys must be Strings or the cast throws; keys that differ only by case merge into
			// one entry, and the one iterated last wins.
			String key = (String) it.next();
			String newKey = key.toLowerCase();
			m.put(newKey, map.get(key));
		}
		return m;
	}
}
