/*
 * Rejects a List-of-Map payload when required fields are empty, using rules parsed from an XStream
 * XML setting. The payload is first passed through IgnoreCaseListOfMap with its flag on and saved
 * in an inbound property. The first configured table name is the main table, whose fields are read
 * from each row; the rest are sub-tables, whose records are lists under that table name in each
 * row. Messages are joined with commas; a non-empty result clears the payload, sets
 * xml2yigo_empty_message and throws. After passing, the payload goes through IgnoreCaseListOfMap
 * again with the flag off; without the XML setting only the first pass runs.
 */
package com.vellelia.dee.mule.xml2yigo.transformer;

import com.vellelia.dee.mule.listofmap.IgnoreCaseListOfMap;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

public class CheckFieldEmptyTransformer extends AbstractMessageTransformer{
	
	/**
	 * Parsed rules: "tableNames" holds a String array, and each table name maps to a list of field
	 * descriptors with fieldKey, fieldType and caption.
	 */
	private Map notAllowblankFiledsMap = new HashMap();
	private String notAllowblankFiledsXml;

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		// 判断数据是否为空
		Object payload = message.getPayload();
		if (payload == null || payload instanceof NullPayload) {
			return message;
		}

		// 判断数据类型
		if (!(payload instanceof List)) {
			throw new TransformerException(MessageFactory.createStaticMessage("[" + this.getName() + " transformer] 不支持消息类型 [" + payload.getClass() + "]"));
		}
		
		// This instance is created per message and reused for the second pass below.
		IgnoreCaseListOfMap ignoreCaseListOfMap = new IgnoreCaseListOfMap();
		((IgnoreCaseListOfMap)ignoreCaseListOfMap).setIsIgnoreCase(true);
		message = (MuleMessage) ignoreCaseListOfMap.transformMessage(message, outputEncoding);
		
		((DefaultMuleMessage) message).setInboundProperty("bokedee_exception_store_payload_content", message.getPayload());
		
		List payloadList = (List) message.getPayload();
		
		 
		if(notAllowblankFiledsXml != null && !"".equals(notAllowblankFiledsXml)){

			// The map is parsed only while empty and then kept on the instance, so once filled, a
			// later change to the XML is not read again.
			if(notAllowblankFiledsMap.isEmpty()){										//首次使用时解析XML配置
				notAllowblankFiledsMap=  (Map) ObjectEncodingHelper.fromXStream(notAllowblankFiledsXml);		
			} 
			
			//第一个表为主表，其余为子表
			String totalMsg = "";
			// Without tableNames, or with an empty array, no check runs and totalMsg stays empty.
			Object tableNames = notAllowblankFiledsMap.get("tableNames");
			if(tableNames != null){
				String[] tableNamess = (String[])tableNames;
				if(tableNamess.length > 0){ 
					String mainTable = tableNamess[0];
					
					Object  notAllowblankFileds = notAllowblankFiledsMap.get(mainTable);
					if(notAllowblankFileds != null){
						List<Map> filedsList = (List<Map>) notAllowblankFileds;
						totalMsg += checkEmptyMainTable(filedsList, payloadList);
					}
					// 从index＝1 开始循环，
					for (int i = 1; i < tableNamess.length; i++) {
						// A sub-table is checked only when the rules list fields for it.
						String tableName = tableNamess[i];
						Object notAllowblankSubFileds = notAllowblankFiledsMap.get(tableName);
						if(notAllowblankSubFileds != null){
							 // Sub-table messages are appended after a comma once totalMsg already
							 // has text.
							 String  emptyMsg = checkEmptySubTable((List<Map>)notAllowblankSubFileds, payloadList,tableName);
							 if(totalMsg.equals("")){
								 totalMsg += emptyMsg;
							 }else{
								 totalMsg += "," + emptyMsg ;
							 }
						}
					}
				}
			}	
	 
			// Any message fails the whole payload, not just the offending rows.
			if(!totalMsg.equals("")){
				message.setPayload(null);
				((DefaultMuleMessage) message).setInboundProperty("xml2yigo_empty_message", totalMsg);
				throw new TransformerException(MessageFactory.createStaticMessage(totalMsg));
			}
			
			((IgnoreCaseListOfMap)ignoreCaseListOfMap).setIsIgnoreCase(false);				//不区分大小写移除
			// This second pass happens only when every check found nothing.
			message = (MuleMessage) ignoreCaseListOfMap.transformMessage(message, outputEncoding);	
		}
		return message;
	}
	
	/**
	 * Reports each field at most once: the first empty value found in any row's sub-table list
	 * adds one message and ends both loops for that field. Rows without the sub-table key are
	 * skipped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String checkEmptySubTable(List<Map> fieldList,List dataLisst,String tableName){
		String emptyMsg = "";
		for (Map fieldMap : fieldList) {
			String fieldKey = (String) fieldMap.get("fieldKey");
			fieldMap.get("primarykey");
			Object fieldType =  fieldMap.get("fieldType");
			Object caption =  fieldMap.get("caption");
			
			for (int i = 0; i < dataLisst.size(); i++) {
				Map dataMap = (Map)dataLisst.get(i);
				Object subTableList =  dataMap.get(tableName);
				if(subTableList != null){
					List<Map> subTableFeildList =  (List<Map>)subTableList;
					boolean isHas = false;
					for (int j = 0; j < subTableFeildList.size(); j++) {
						Object value =  subTableFeildList.get(j).get(fieldKey);
						Object valueCode =  subTableFeildList.get(j).get(fieldKey + "_code");
						if(value == null || "".equals(value)){//判断该字段
							// For itemid fields the message names the fieldKey_code value: field
							// "dept" with dept_code "D01" gives "根据字段[dept_code]的值[D01]未找到对应的字典".
							if("itemid".equals(fieldType)){
								if("".equals(emptyMsg)){
									emptyMsg +=  "根据字段" + "[" + fieldKey + "_code]" + "的值" + "[" +  valueCode +"]"+"未找到对应的字典";
								}else{
									emptyMsg +=  ",根据字段" + "[" + fieldKey + "_code]" + "的值" + "[" +  valueCode +"]"+"未找到对应的字典";
								}	
							}else{
								if("".equals(emptyMsg)){
									emptyMsg +=  "字段名为" + caption+"[" + fieldKey +"]"+"不能为空";
								}else{
									emptyMsg +=  ",字段名为" + caption+"[" + fieldKey +"]"+"不能为空";
								}		
							}
							isHas = true;
							break;
						}
					}
					if(isHas){
						break;
					}
				}
			}
		}
		return emptyMsg;
	}
	
	
	/**
	 * Applies the same message rules as the sub-table check to the main rows: the first row with a
	 * null or empty value adds the field's message, and checking moves to the next field.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String checkEmptyMainTable(List<Map> fieldList,List dataLisst){
		String emptyMsg = "";
		for (Map fieldMap : fieldList) {
			String fieldKey = (String) fieldMap.get("fieldKey");
			fieldMap.get("primarykey");
			Object fieldType =  fieldMap.get("fieldType");
			Object caption =  fieldMap.get("caption");

			for (int i = 0; i < dataLisst.size(); i++) {
				Map dataMap = (Map)dataLisst.get(i);
				Object value =  dataMap.get(fieldKey);
				Object valueCode =  dataMap.get(fieldKey + "_code");
				if(value == null || "".equals(value)){//判断该字段
					if("itemid".equals(fieldType)){
						if("".equals(emptyMsg)){
							emptyMsg +=  "根据字段" + "[" + fieldKey + "_code]" + "的值" + "[" +  valueCode +"]"+"未找到对应的字典";
						}else{
							emptyMsg +=  ",根据字段" + "[" + fieldKey + "_code]" + "的值" + "[" +  valueCode +"]"+"未找到对应的字典";
						}	
					}else{
						if("".equals(emptyMsg)){
							// Example: caption "名称" and fieldKey "name" give "字段名为名称[name]不能为空".
							emptyMsg +=  "字段名为" + caption+"[" + fieldKey +"]"+"不能为空";
						}else{
							emptyMsg +=  ",字段名为" + caption+"[" + fieldKey +"]"+"不能为空";
						}	
					}
					break;
				}
			}
			
		}
		return emptyMsg;
	}
 
	
	public String getNotAllowblankFiledsXml() {
		return notAllowblankFiledsXml;
	}

	public void setNotAllowblankFiledsXml(String notAllowblankFiledsXml) {
		this.notAllowblankFiledsXml = notAllowblankFiledsXml;
	}
	 
}
