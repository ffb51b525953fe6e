/*
 * Renames or copies keys in a Map payload, or in a List of Maps, using "newField:oldField" entries
 * from the fieldExpression property. The payload is duplicated, and recursiveConversion then
 * rebuilds it into new HashMaps and ArrayLists, so every mapping works on maps and lists that the
 * payload does not hold. An entry with a dotted new-field name walks down named child lists
 * through the two-level execute overload and execute2. Other entries go through the flat execute
 * overload. Either way, addNewField copies the value and can remove the source key. A single Map
 * payload is wrapped in a list for processing and unwrapped on return.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.exp.ExpressionProcessor;
import com.vellelia.himalaya.exp.analyser.ExpressionTrunk;
import com.vellelia.himalaya.exp.analyser.ParseResult;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapKeyMappingTransformer implements DeeTransformer{

	private final String SCRIPT_MAP = "script_map";

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) {
		//获取字段映射配置
		List<String> fieldExpression = (List<String>) properties.get("fieldExpression");
		Object payload = message.getPayload();
		//消息为Null时返回Null
		if (payload == null) {
			return payload;
		}
		List<Map<String,Object>> sourceList = null;
		boolean isMap = false;
		Object sourceData = ReflectUtil.duplicateObject(payload);

		// A lone Map is wrapped so that one code path handles both shapes, and isMap restores the
		// Map shape on return; any other payload type is rejected.
		if(sourceData instanceof Map){
			List l = new ArrayList<>();
			l.add(sourceData);
			sourceList = l;
			isMap = true;
		}else if(sourceData instanceof List){
			sourceList = (List<Map<String,Object>>)sourceData;
		}else{
			throw new RuntimeException("不支持的数据类型！");
		}
		List<Map<String,Object>> targetList = new ArrayList<>();
		// Every later put and remove hits these rebuilt maps: nested Map values become new
		// HashMaps and nested lists are rebuilt element by element, while other values are carried
		// over as they are.
		recursiveConversion(sourceList,targetList);
		for (Object fieldExp : fieldExpression) {
			String[] childNames = null;
			boolean isInChild = false;
			boolean isFromFather = false;
			boolean df = false;
			int level = 0;
			String fep = (String)fieldExp;
			int index = fep.indexOf(":");
			String field = fep.substring(0, index).trim();
			String exp = fep.substring(index+1).trim();

			// A '~' after the colon means the old key is removed after copying, and everything
			// from the '~' on is dropped, so "a:b~" copies b into a and then deletes b.
			df = exp.contains("~");
			if(df){
				index = exp.indexOf("~");
				exp = exp.substring(0, index).trim();
			}
			// Worked example: "items.newName~h:oldName~" gives childNames ["items"] and field
			// "newName~h", then isFromFather true and field "newName"; each map in every record's
			// items list gets newName from its parent record's oldName, and oldName is then
			// deleted.
			isInChild = field.contains(".");
			if(isInChild){//如果字段在子结构内
				level = field.split("\\.").length;//获取字段层级的深度
				childNames = new String[level-1]; //获取所有的子名称
				for(int i=1;i<level;i++){
					index = field.indexOf(".");
					childNames[i-1] = field.substring(0, index).trim();
					field = field.substring(index + 1);
				}
				// Only the last path segment is checked for '~'; an 'h' after it makes the value
				// come from the map one level above the child list rather than from the child
				// itself.
				index = field.indexOf("~");
				if(index >= 0){
					isFromFather = field.substring(index + 1).contains("h");
					field = field.substring(0, index).trim();
				}
			}
			if(null!= childNames){//存在子层级的字段
				for(Map<String, Object> m : targetList){
					// Records whose first child key is missing or null are skipped; a present
					// value must be a List, since it is cast directly.
					if(m.containsKey(childNames[0]) && m.get(childNames[0]) != null){
						execute((List)m.get(childNames[0]),m,childNames,field,exp,isFromFather,0,df);
					}
				}
			}else{
				//对当前字段进行映射
				execute(targetList,field,exp,null,df);
			}
		}
		if(isMap)
			return targetList.get(0);
		else
			return targetList;
	}

	@SuppressWarnings("unchecked")
	private void execute(List sourceList,Map fatherData, String[] childNames, String newField, String oldField,boolean isFromFather,int level,boolean deleteOld){
		int size = sourceList.size();
		for (int i=0;i<size;i++) {
			Object o	= sourceList.get(i);
			if(o instanceof Map){
				execute2(childNames,newField,oldField,isFromFather,level,(Map)o,fatherData,deleteOld,(i == size-1));
			}else if (o instanceof List){
				List<Map> l = (List)o;
				int size1 = l.size();
				for(int j=0;j<size1;j++){
					execute2(childNames,newField,oldField,isFromFather,level,l.get(j),fatherData,deleteOld,(j == size1-1));
				}
			}
		}
	}

	private void execute2(String[] childNames,String newField, String oldField,boolean isFromFather,int level,Map m,Map fatherData,boolean deleteOld,boolean deleteFather){
		// childNames holds only the path segments, so the field's own level is reached when
		// level+1 equals its length; otherwise recursion goes one level deeper with the current
		// map as the new father.
		if(childNames.length == level +1){ //如果当前层级等于字段层级（层级为字段层级的下一层）
			if(isFromFather){//判断数据来源是否为父级字段
				//从父级字段获取映射
				addNewField(newField,oldField,m,fatherData,deleteOld,deleteFather);
			}else{//从当前层获取映射
				addNewField(newField,oldField,m,null,deleteOld,false);
			}
		}else{
			// A missing or null next child key ends that branch without error.
			if(m.containsKey(childNames[level + 1]) && m.get(childNames[level + 1]) != null){
				//递归到子结构
				execute((List)m.get(childNames[level + 1]),m,childNames,newField,oldField,isFromFather,level+1,deleteOld);
			}
		}
	}

	/*
	 * 对当前层的每条记录（Map或者List中的Map）进行字段映射
	* */
	@SuppressWarnings("unchecked")
	private void execute(List lm,String newField,String oldField,Map sm,boolean deleteOld){
		// sm is null from the only shown caller, so each record reads and removes its own old key.
		for(Object o : lm){
			if(o instanceof Map){
				addNewField(newField,oldField,(Map)o,sm,deleteOld,false);
			}else if(o instanceof List){
				List<Map> l = (List)o;
				for(Map m : l)
					addNewField(newField,oldField,m,sm,deleteOld,false);
			}
		}
	}

	/**
	 * A missing old key still creates the new key, with a null value. If newField equals oldField
	 * and deletion is on, the value is put and then removed, so the key disappears. With
	 * deleteFather, the old key is removed from sm, which execute2 requests only for the last
	 * sibling.
	 */
	private void addNewField(String newField,String oldField,Map m,Map sm,boolean deleteOld,boolean deleteFather){
		Map o = null;

		if(null == sm){//数据是否来源于当前层
			o = m;
		}else{//来源于其父级
			o = sm;
		}
		try {
			m.put(newField,o.get(oldField));
			if(deleteOld){
				if(deleteFather){//是否需要删除父级字段
					sm.remove(oldField);
				}else{//删除当前层字段
					m.remove(oldField);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void parserExp(String exp, StringBuffer expValue) {

		ParseResult res = null;
		ExpressionProcessor processor = new ExpressionProcessor(1, 2);
		try {
			res = processor.parse(exp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		//公式解析结果
		ExpressionTrunk[] expTrunks = res.getTrunks();
		for (int i = 0; i < expTrunks.length; i++) {
			String text = expTrunks[i].getText();
			if (null != text) {
				expTrunks[i].setText(text.trim());
			}
		}
		// 字段模式只解析出2个公式段
		if (expTrunks.length == 2) {
			if (expTrunks[0].getType() == 0x03 && expTrunks[1].getType() == 0x00) {
				expValue.append(SCRIPT_MAP + ".get(\"" + expTrunks[0].getText() + "\")");
				return;
			}
		}

		for (int i = 0; i < expTrunks.length; i++) {
			int type = expTrunks[i].getType();
			String text = expTrunks[i].getText();
			// 替换通配字段
			if (type == 0x03) {
				expTrunks[i].setText(SCRIPT_MAP + ".get(\"" + text + "\")");
			}
		}
		expValue.append(res.rebuildExpression());
	}

	/**
	 * Maps become new HashMaps through mapConversion and nested lists recurse; any other element,
	 * such as a String or a number, throws, so the list may hold only maps and lists.
	 */
	private void recursiveConversion(List source,List target){
		for(Object s : source){
			if(s instanceof Map) {
				Map<String, Object> sm = (Map) s;
				Map<String, Object> tm = new HashMap<>();
				mapConversion(sm, tm);
				target.add(tm);
			}else if(s instanceof List){
				List newList = new ArrayList<>();
				recursiveConversion((List)s,newList);
				target.add(newList);
			}else{
				throw new RuntimeException("IgnoreCaseListOfMap transformer 消息类型不正确！");
			}
		}
	}
	private void mapConversion(Map<String, Object> source, Map<String, Object> target){
		//对于同一字段内有多笔数据的集合进行处理
		Set<Map.Entry<String,Object>> set = source.entrySet();
		for(Map.Entry<String,Object> e : set){
			if(e.getValue() instanceof List){
				List list = new ArrayList<>();
				recursiveConversion((List)e.getValue(),list);
				target.put(e.getKey(),list);
			}else if(e.getValue() instanceof Map){
				// Map values get their own rebuilt copy through the single-argument overload, so
				// nested maps are never shared with the duplicated payload.
				target.put(e.getKey(),recursiveConversion((Map)e.getValue()));
			}else{
				target.put(e.getKey(),e.getValue());
			}
		}
	}

	private Map recursiveConversion(Map source){
		Map<String, Object> sm = source;
		Map<String, Object> tm = new HashMap<>();
		mapConversion(sm, tm);
		return tm;
	}
}
