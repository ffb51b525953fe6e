/*
 * Deep-copies a list of maps into new maps, which are case-insensitive or plain HashMaps as the
 * isIgnoreCase property chooses. recursiveConversion walks lists, mapConversion copies each map's
 * entries, and the Map overload handles nested maps. In this way every nested list and map is
 * rebuilt, while other values are shared with the source.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 把HashMap 转换成IgnoreCase的HashMap
 * 
 */
public class IgnoreCaseListOfMap implements DeeTransformer {
	
	@SuppressWarnings({"rawtypes" })
	@Override
	public Object execute(final MessageProxy message, Map<String, Object> properties) throws Throwable {
		// Unboxed directly, so the property must be set to a Boolean.
		boolean isIgnoreCase= (boolean)properties.get("isIgnoreCase");
		if(message.getPayload() == null){
			// A null payload returns the MessageProxy itself, not null.
			return message;
		}
		Object sourceObj = message.getPayload();
		if(!(sourceObj instanceof List)){
			throw new RuntimeException("当前transformer["+this.getClass().getName()+"]只支持数据类型为[LIST]的数据，不支持数据类型为["+sourceObj.getClass().getName()+"]");
		}
		List<Map<String,Object>> source = (List<Map<String,Object>>)message.getPayload();
		List<Map<String,Object>>  target = new ArrayList<Map<String,Object>>();
		recursiveConversion(source,target,isIgnoreCase);
		return target;
	}
	@SuppressWarnings("unchecked")
	private void recursiveConversion(List source,List target, boolean isIgnoreCase){
		for(Object s : source){
			if(s instanceof Map){
				Map<String,Object> sm = (Map<String,Object>)s;
				Map<String,Object> tm = null;
				if(isIgnoreCase){
					tm = new CaseInsensitiveHashMap();
				}else{
					tm = new HashMap();
				}
				mapConversion(sm,tm,isIgnoreCase);
				target.add(tm);
			}else if(s instanceof List){
				List newList = new ArrayList();
				recursiveConversion((List)s, newList, isIgnoreCase);
				target.add(newList);
			}else{
				// Lists may hold only maps or lists. A scalar element aborts the conversion,
				// including one inside a list that is a map value, since mapConversion passes such
				// lists back here.
				throw new RuntimeException("IgnoreCaseListOfMap transformer 消息类型不正确！");
			}
		}
	}
	@SuppressWarnings("unchecked")
	private Map recursiveConversion(Map source, boolean isIgnoreCase){
		Map<String,Object> sm = (Map<String,Object>)source;
		Map<String,Object> tm = null;
		if(isIgnoreCase){
			tm = new CaseInsensitiveHashMap();
		}else{
			tm = new HashMap();
		}
		mapConversion(sm,tm,isIgnoreCase);
		return tm;
	}
	@SuppressWarnings("unchecked")
	private void mapConversion(Map<String,Object> source ,Map<String,Object> target , boolean isIgnoreCase){
		Set<Map.Entry<String, Object>> set = source.entrySet();
		for(Map.Entry<String, Object> e : set){
			if(e.getValue() instanceof List){
				List list = new ArrayList();
				recursiveConversion((List)e.getValue(), list, isIgnoreCase);
				target.put(e.getKey(), list);
			}else if(e.getValue() instanceof Map){
				target.put(e.getKey(), recursiveConversion((Map)e.getValue(),isIgnoreCase));
			}else{
				target.put(e.getKey(), e.getValue());
			}
		}
	}
}
