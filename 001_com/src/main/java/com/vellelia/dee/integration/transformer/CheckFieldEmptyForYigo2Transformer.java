/*
 * Checks required fields on a list of record maps and returns the list unchanged when nothing is
 * blank. The notAllowblankFiledsXml property is deserialized into a map. Its "tableNames" entry
 * lists table names, the first being the main table, and each table name keys a list of field
 * descriptors holding fieldKey, fieldType and caption. Main-table fields are checked on the
 * records themselves; sub-table fields are checked on the row lists stored in each record under
 * that table's name. All problems are joined with commas and thrown together as one
 * RuntimeException.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * @desc 校验不能为空的字段是否为空
 *
 */
public class CheckFieldEmptyForYigo2Transformer implements DeeTransformer{

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties)
			throws Throwable {
		//不能为空的字段
		String notAllowblankFiledsXml = (String)properties.get("notAllowblankFiledsXml");
		Assert.notNull(notAllowblankFiledsXml,"notAllowblankFiledsXml is not allow be null!");
		
		//原始数据
		Object payload = message.getPayload();
		Assert.isTrue(payload instanceof List,"[CheckFieldEmptyForYigo2Transformer]不支持消息类型 ["+payload.getClass()+"]");
		
		Map notAllowblankFiledsMap = (Map)ObjectEncodingHelper.fromXStream(notAllowblankFiledsXml);
		
		// An empty string means no problem has been found so far; the final check and the comma
		// logic both depend on that.
		String totalMsg = "";
		Object tableNames = notAllowblankFiledsMap.get("tableNames");
		if(tableNames != null){
			String[] tableNamess = (String[])tableNames;
			if(tableNamess.length > 0){
				//主表
				String mainTable = tableNamess[0];
				Object notAllowblankFileds = notAllowblankFiledsMap.get(mainTable);
				if(notAllowblankFileds != null){
					//不能为空的字段列表
					List<Map> filedsList = (List<Map>)notAllowblankFileds;
					totalMsg += checkEmptyMainTable(filedsList, (List)payload);
				}
				
				//子表
				for(int i=1; i<tableNamess.length; i++){
					String tableName = tableNamess[i];
					Object notAllowblankSubFileds = notAllowblankFiledsMap.get(tableName);
					if(notAllowblankSubFileds != null){
						String emptyMsg = checkEmptySubTable((List)notAllowblankSubFileds, (List)payload,tableName);
						// A comma goes only between two non-empty parts. Example: main "A", then
						// sub-tables giving "" and "B", produce "A,B".
						if(totalMsg.equals("")){
							totalMsg += emptyMsg; 
						}else if(!emptyMsg.equals("")){
							totalMsg += ","+emptyMsg;
						}
					}
				}
			}
		}
		
		if(!totalMsg.equals("")){
			throw new RuntimeException(totalMsg);
		}
		
		return payload;
	}

	
	private String checkEmptyMainTable(List<Map> fieldList,List dataLisst){
		String emptyMsg = "";
		for(Map fieldMap : fieldList){
			String fieldKey = (String)fieldMap.get("fieldKey");
			Object fieldType = fieldMap.get("fieldType");
			Object caption = fieldMap.get("caption");
			for(int i=0; i<dataLisst.size(); i++){
				Map dataMap = (Map)dataLisst.get(i);
				// fieldKey + "_code" is read only to report, for itemid fields, which code value
				// had no dictionary match.
				Object value = (Object)dataMap.get(fieldKey);
				Object valueCode = (Object)dataMap.get(fieldKey+"_code");
				// Both null and the empty string count as blank.
				if(value == null || "".equals(value)){
					
					//下拉选项，需要提示字典缺失
					if("itemid".equals(fieldType)){
						if("".equals(emptyMsg)){
							emptyMsg += "根据字段["+fieldKey+"_code]的值["+valueCode+"]未找到对应的字典";
						}else{
							emptyMsg += ",根据字段["+fieldKey+"_code]的值["+valueCode+"]未找到对应的字典";
						}
						// Stops at the first blank record, so each main-table field is reported at
						// most once; the loop over the remaining fields still continues.
						break;
						
					//普通字段，提示字段空
					}else{
						if("".equals(emptyMsg)){
							emptyMsg += "字段名为"+caption+"["+fieldKey+"]不能为空";
						}else{
							emptyMsg += ",字段名为"+caption+"["+fieldKey+"]不能为空";
						}
						break;
					}
				}
			}
		}
		
		return emptyMsg;
	}
	
	private String checkEmptySubTable(List<Map> fieldList,List dataLisst,String tableName){
		String emptyMsg = "";
		//不能为空字段
		for(Map fieldMap : fieldList){
			String fieldKey = (String)fieldMap.get("fieldKey");
			Object fieldType = fieldMap.get("fieldType");
			Object caption = fieldMap.get("caption");
			for(int i=0; i<dataLisst.size(); i++){
				Map dataMap = (Map)dataLisst.get(i);
				//获取子表列表
				Object subTableList = (Object)dataMap.get(tableName);
				if(subTableList != null){
					List<Map> subTableFeildList = (List<Map>)subTableList;
					boolean isHas = false;
					for(int j=0; j<subTableFeildList.size(); j++){
						Object value = subTableFeildList.get(j).get(fieldKey);
						
						Object valueCode = subTableFeildList.get(j).get(fieldKey+"_code");
						if(value == null || "".equals(value)){
							//下拉选项，需要提示字典缺失
							if("itemid".equals(fieldType)){
								if("".equals(emptyMsg)){
									emptyMsg += "根据字段["+fieldKey+"_code]的值["+valueCode+"]未找到对应的字典";
								}else{
									emptyMsg += ",根据字段["+fieldKey+"_code]的值["+valueCode+"]未找到对应的字典";
								}
								
							//普通字段，提示字段空
							}else{
								if("".equals(emptyMsg)){
									emptyMsg += "字段名为"+caption+"["+fieldKey+"]不能为空";
								}else{
									emptyMsg += ",字段名为"+caption+"["+fieldKey+"]不能为空";
								}
							}
							
							isHas = true;
							break;
						}
					}
					
					if(isHas){
						// Once a blank row is found for this field, the search stops across all
						// remaining records, so each sub-table field is also reported at most
						// once.
						break;
					}
				}
			}
			
		}
		
		return emptyMsg;
	}
}
