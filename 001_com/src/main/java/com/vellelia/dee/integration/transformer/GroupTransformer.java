/*
 * Groups a list-of-map payload by comma-separated group fields. Each distinct combination of group
 * values becomes one master map, and its sub field holds that group's detail rows, cut down to the
 * child fields. execute collects the groups in a HashMap keyed by case-insensitive maps of the
 * group values. It then optionally chunks each group with splitByMaxSize, and addMasterSub with
 * addChildField turns every key into an output record. The child field list is read once from the
 * first row and shared by all groups. Output order follows HashMap iteration, not input order.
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

/**
 * 
 * 分组拆分器
 * 例：根据表头 ID 拆分表体明细 list of map 数据
 * 输入数据为
 * 	{[ID:1,FName:a,FNumber:11,...],[ID:1,FName:b,FNumber:12,...]}
 * 拆分后（子列表字段为 SUB），数据为
 * [ 
 *   { ID:1, SUB:[[ FName:a,FNumber:11,...],[ FName:b,FNumber:12,...] ] }
 *   ...
 * ]
 */
public class GroupTransformer implements DeeTransformer {

	
	/**
	 * 过滤出子集合
	 * @param source
	 * @param groupFieldList
	 * @param childFieldList
	 */
	private void filterChildFields(Map<String,Object> source , List<String> groupFieldList , List<String> childFieldList){
		// A key is added only if it is neither a group field nor already listed, so one pass over
		// a row lists each of its non-group keys once.
		Iterator<String> it = source.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			if ((!groupFieldList.contains(key)) && (!childFieldList.contains(key))) {
				childFieldList.add(key);
			}
		}
	}

	/**
	 * 增加主子集合
	 * @param targetObject
	 * @param childFieldList
	 * @param subField
	 */
	@SuppressWarnings("unchecked")
	private List<Map> addMasterSub(Map<Object , Object> targetObject, List<String> childFieldList, String subField){
		List<Map> newListMsg = new ArrayList<Map>();
		// 遍历主子集合，补充主子信息
		Iterator it = targetObject.keySet().iterator();
		while (it.hasNext()) {
			// The grouping key map itself becomes the master record. Grouping is finished here, so
			// adding the sub field to it no longer affects any lookup.
			Map key = (Map) it.next();
			List values = (List) targetObject.get(key);
			//增加子集合的字段
			key.put(subField, addChildField(values,childFieldList));
			newListMsg.add(key);
		}
		return newListMsg;
	}
	
	/**
	 * 
	 * @param values 原始的子集合
	 * @param childFieldList 子集合的字段集合
	 * @return 修改后的子集合
	 */
	@SuppressWarnings("unchecked")
	private List addChildField(List values,List<String> childFieldList){
		List subFieldList = new ArrayList();
		// 遍历子属性集合，补充子属性信息
		if(childFieldList.size() > 0){
			// Map elements come from an unsplit group. List elements are chunks made by
			// splitByMaxSize, and each chunk stays a nested list in the result.
			for(Object value:values){
				if(value instanceof Map){
					Map mvalue = (Map)value;
					addField(subFieldList,mvalue,childFieldList);
				}
				else if(value instanceof List){
					List<Map> lvalue = (List<Map>)value;
					List newList = new ArrayList();
					for(Map lv:lvalue){
						addField(newList,lv,childFieldList);
					}
					subFieldList.add(newList);
				}
			}
		}
		else{
			//当没有设置明细处理字段时，直接返回原明细集合
			subFieldList.addAll(values);
		}
		return subFieldList;
	}
	
	/**
	 * 
	 * @param subList
	 * @param value
	 * @param childFieldList
	 */
	private void addField(List subList,Map value,List<String> childFieldList){
		Map subField = new CaseInsensitiveHashMap();
		for (String childField : childFieldList) {
			// A field absent from the row is copied as null, so every projected map has the same
			// key set.
			subField.put(childField, value.get(childField));
		}
		subList.add(subField);
	}
	
	/**
	 * 根据每次最大分组记录数拆分数据
	 * @param target
	 * @param maxSize
	 */
	@SuppressWarnings("unchecked")
	private void  splitByMaxSize(Map<Object , Object> target,int maxSize) {
		Iterator it = target.keySet().iterator();
		while(it.hasNext()) {
			Object key = it.next();
			List<Map> l = (List<Map>) target.get(key);
			List<List<Map>> newValue = new ArrayList<List<Map>>();
			List<Map> splitValue = null;
			int arraySize = l.size();
			for (int i = 0; i < arraySize; i++) {
                int mod = -1;
                if (maxSize > 0) {
                	 // Index i starts a new chunk whenever i % maxSize is 0. For example, 5 rows
                	 // with maxSize 2 give chunks [r0,r1], [r2,r3], [r4].
                	 mod = i % maxSize;
                }
                if ((mod != -1) && (mod <= 0)){
                    if (splitValue != null) {
                        newValue.add(splitValue);
                    }
                    splitValue = new ArrayList<Map>();
                    splitValue.add(l.get(i));
                }else{
                    splitValue.add(l.get(i));
                }
            }
			// After the loop the last chunk has not been added yet, so it is appended here.
			if ((splitValue != null) && (!splitValue.isEmpty())) {
                newValue.add(splitValue);
            }
			// Replacing the value of an existing key is not a structural change to the HashMap, so
			// the keySet iterator stays valid.
			target.put(key, newValue);
		}
	}
		
	@Override
	public Object execute(final MessageProxy message, Map<String, Object> properties) throws Throwable {
		
		String fields= (String)properties.get("fields");//分组字段
		String sequenceField= (String)properties.get("sequenceField");//输出序号字段
		int maxSize= (int)properties.get("maxSize");//最大分组记录数
		String subField = (String)properties.get("subField");//子列表字段
		Object payload = message.getPayload();
		if(payload == null){
			return null;
		}
		if(!(payload instanceof List)){
			throw new RuntimeException("当前transformer只支持数据类型为[LIST]的数据");
		}
		List<Map<String,Object>> sourceObject = (List<Map<String,Object>>)payload;
		if ( sourceObject.size() != 0 && 
				! (sourceObject.get(0) instanceof CaseInsensitiveHashMap)){
			// When the first row is not case-insensitive, the message payload is converted through
			// the IgnoreCaseListOfMap transformer, so later lookups by lowercased field names
			// match.
			DeeTransformer idt = DeeTransformerFactory.getDeeTransformer("com.vellelia.dee.integration.transformer.IgnoreCaseListOfMap");
			sourceObject = (List<Map<String,Object>>)idt.execute(message, new HashMap<String, Object>(){{put("isIgnoreCase",true);}});
		}
		String[] groupFields = fields.split(",");
		List<String> groupFieldList = new ArrayList<String>();
		List<String> childFieldList = new ArrayList<String>();
		for (String groupField : groupFields) {
			//统一转为小写
			groupFieldList.add(groupField.toLowerCase());
		}
		Map<Object,Object> targetObject = new HashMap<Object,Object>();
		int index = 0;
		boolean flag = true;
		for(Map<String,Object> m : sourceObject){
			if(null != sequenceField){
				// The sequence number is the row's position in the input, counting from 0 across
				// all groups; it is put before the child fields are read, so it is one of them.
				m.put(sequenceField, index);
			}
			//只需遍历一次，过滤出子表
			if (flag) {
				filterChildFields(m, groupFieldList,childFieldList);
				flag = false;
			}
			Map key =  new CaseInsensitiveHashMap();
			for (String groupField : groupFieldList) {
				// A row lacking a group field gets null for it, so such rows share a group when
				// their other group values match.
				key.put(groupField, m.get(groupField));
			}
			// Keys are compared as maps, so rows with equal group values reach the same list even
			// though each row builds a new key object.
			List value = (List)targetObject.get(key);
			if(value == null){
				List<Map> list = new ArrayList<Map>();
				list.add(m);
				targetObject.put(key, list);
			}
			else{
				((List)targetObject.get(key)).add(m);
			}
			index++;
		}
		//根据最大分组记录数拆分 targetObject
		if (maxSize > 0) {
			// Each group still yields one master map. Only its sub list becomes a list of chunks
			// of at most maxSize rows.
			splitByMaxSize(targetObject, maxSize);
		}
		return addMasterSub(targetObject, childFieldList, subField);
	}

	
	

}
