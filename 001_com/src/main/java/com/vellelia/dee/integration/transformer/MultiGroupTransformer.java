/*
 * Groups a List of Map rows by the values of the comma-separated fields property. It returns one
 * header map per group, holding the group field values plus one list for each multiDetailConfig
 * entry. execute first makes the rows case-insensitive when needed, then buckets them in a HashMap
 * keyed by CaseInsensitiveHashMap keys. addMasterSub turns each key into the returned header by
 * adding child lists built by addChildField and addField. Group order in the result follows
 * HashMap iteration, not input order.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.DeeTransformerFactory;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiGroupTransformer implements DeeTransformer {

	/**
	 * 为每个分组的表头添加各子表的数据
	 */
	private List<Map> addMasterSub(Map<Object, Object> targetObject,Map<String,String> childFieldList) {
		@SuppressWarnings("rawtypes")
		List<Map> newListMsg = new ArrayList<Map>();
		@SuppressWarnings("rawtypes")

		Iterator it = targetObject.keySet().iterator();
		//对子表的字段进行处理
		Set<Map.Entry<String, String>> mes = childFieldList.entrySet();
		// Each child entry's value is a comma-separated field list; for example, "qty,price"
		// becomes ["qty","price"].
		Map<String,String[]> nm = new HashMap<>();
		for(Map.Entry<String, String> me : mes){
			nm.put(me.getKey(),me.getValue().split(","));
		}
		Set<Map.Entry<String,String[]>> nmes = nm.entrySet();
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> key = (Map<Object, Object>) it.next();
			// The rows must be fetched before the key map gets new entries below, because adding
			// entries changes the key's hashCode and a later lookup would miss.
			List values = (List) targetObject.get(key);
			for(Map.Entry<String,String[]> nme : nmes){
                // The map that served as the grouping key is itself the returned header, so child
                // lists sit beside the group fields.
                key.put(nme.getKey(),addChildField(values,nme.getValue()));
			}
			newListMsg.add(key);
		}
		return newListMsg;
	}

	private List addChildField(List values,String[] childFieldList){
		List subFieldList = new ArrayList();
		// split drops trailing empty strings, so only a value made solely of commas, such as ",",
		// yields no names; in that case whole rows are copied into the child list instead.
		if(childFieldList.length > 0) {
			for (Object value : values) {
				// 取子表字段
				if (value instanceof Map) {
					Map mvalue = (Map) value;
					addField(subFieldList, mvalue, childFieldList);
				} else if (value instanceof List) {
					List<Map> lvalue = (List) value;
					List newList = new ArrayList();
					for (Map lv : lvalue) {
						addField(newList, lv, childFieldList);
					}
					// A nested list of rows produces a nested list of reduced rows, keeping the
					// original structure.
					subFieldList.add(newList);
				}
			}
		}else{
			subFieldList.addAll(values);
		}
		return subFieldList;
	}
	@SuppressWarnings("unchecked")
	private void addField(List subList,Map value,String[] childFieldList){
		// Only the listed fields are kept, in a case-insensitive map; fields absent from the row
		// become null entries.
		Map subField = new CaseInsensitiveHashMap();
		for (String childField : childFieldList) {
			subField.put(childField, value.get(childField));
		}
		subList.add(subField);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		Map<String,String> multiDetailConfig = (Map<String,String>)properties.get("multiDetailConfig");
		//获取需要根据哪些字段取值进行分组
		String fields =(String)properties.get("fields");
		
		Object payload = message.getPayload();
		//消息为Null时返回Null
		if (payload == null) {
			return null;
		}
		//源消息必须为List类型
		List<Map<String, Object>> sourceObject = null;
		if (payload instanceof List<?>)  {
			sourceObject = (List<Map<String, Object>>)payload;
			//消息内容不为CaseInsensitiveHashMap时先转换为忽略大小写的Map
			if(sourceObject.size()!=0){
				// Only the first row's class is checked; the conversion transformer is looked up
				// by class name and run on the whole message with isIgnoreCase set.
				if(!(sourceObject.get(0) instanceof CaseInsensitiveHashMap)) {
					DeeTransformer idt = DeeTransformerFactory.getDeeTransformer("com.vellelia.dee.integration.transformer.IgnoreCaseListOfMap");
					sourceObject = (List<Map<String, Object>>) idt.execute(message, new HashMap<String, Object>(){
						{put("isIgnoreCase", true);}
						private static final long serialVersionUID = 1L;
					});
				}
			}
		} else {
			throw new RuntimeException("当前transformer只支持数据类型为[LIST]的数据");
		}

		String[] groupFields = fields.split(",");
		List<String> groupFieldList = new ArrayList<>();

		for(String groupField : groupFields){
			// Names are lowercased before being used as keys; with case-insensitive rows this
			// matches any casing of the column name.
			groupFieldList.add(groupField.toLowerCase());
		}
		Map<Object, Object> targetObject = new HashMap<Object, Object>();

		//将数据分组（主表）
		for (Map<String, Object> m : sourceObject) {
			// Rows with equal group values build equal key maps, so they land in one bucket in
			// input order; for example, fields "dept" puts all rows with dept 10 in one list.
			Map<Object, Object> key = new CaseInsensitiveHashMap();
			for(String groupField : groupFieldList) {
				key.put(groupField, m.get(groupField));
			}

			@SuppressWarnings("unchecked")
			List<Object> value = (List<Object>) targetObject.get(key);
			if (value == null) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				list.add(m);
				targetObject.put(key, list);
			} else {
				((List<Object>) targetObject.get(key)).add(m);
			}
		}
		return addMasterSub(targetObject,multiDetailConfig);
	
	}
}
