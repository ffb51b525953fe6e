/*
 * Checks a list-of-maps payload against required-field rules read from an XStream XML setting. The
 * rules map names its tables under "tableNames": the first entry is the main table, checked on
 * each row directly, and later entries are sub tables, found as lists inside each row. Messages
 * from all tables are joined with commas. Any message clears the payload, stores the text as an
 * inbound property and throws; otherwise the message passes through unchanged.
 */
package com.vellelia.dee.mule.yigo2.transformer;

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

public class CheckFieldEmptyForYigo2Transformer  extends AbstractMessageTransformer{
	
	/**
	 * Filled lazily from notAllowblankFiledsXml by the first call that finds it empty; once
	 * non-empty it is kept, so later changes to the XML setting are not read again.
	 */
	private Map  notAllowblankFiledsMap=new HashMap();
	private String notAllowblankFiledsXml;
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		
		Object payload = message.getPayload();
		// Null payloads pass through without any check.
		if (null == payload || payload instanceof NullPayload)
        {
            return message;
        }
		
		if (payload instanceof List) {
			 ((DefaultMuleMessage)message).setInboundProperty("bokedee_exception_store_payload_content", message.getPayload());
			List payloadList=(List)message.getPayload();
			// With no rules configured, every list payload passes.
			if(notAllowblankFiledsXml != null && !"".equals(notAllowblankFiledsXml)){
				
				if(notAllowblankFiledsMap.isEmpty()){
				 notAllowblankFiledsMap=(Map)ObjectEncodingHelper.fromXStream(notAllowblankFiledsXml);
				}
				
				String totalMsg="";
				// "tableNames" must hold a String[]; without it no check runs and the message
				// passes.
				Object tableNames=notAllowblankFiledsMap.get("tableNames");
				if(tableNames!=null){
					//只有单据有必填的字段
					String[] tableNamess=(String[])tableNames;
					if(tableNamess.length>0){
						String mainTable=tableNamess[0];
						Object notAllowblankFileds=notAllowblankFiledsMap.get(mainTable);
						if(notAllowblankFileds!=null){
							List<Map> filedsList=(List)notAllowblankFileds;
							totalMsg+=checkEmptyMainTable(filedsList,payloadList);
						}
						for(int i=1;i<tableNamess.length;i++){
							String tableName=tableNamess[i];
							Object notAllowblankSubFileds=notAllowblankFiledsMap.get(tableName);
							if(notAllowblankSubFileds!=null){
								String emptyMsg=checkEmptySubTable((List)notAllowblankSubFileds,payloadList,tableName);
								// While totalMsg is still empty, the sub-table text is appended as
								// is, possibly empty; after that a comma goes first only for a
								// non-empty text. For example, main "A", then "", then "B" gives
								// "A,B".
								if(totalMsg.equals("")){
									totalMsg+=emptyMsg;
								}else if(!emptyMsg.equals("")){
									totalMsg+=","+emptyMsg;
								}
							}
							
						}
						
					}
				}
				
				if(!totalMsg.equals("")){
					// A single empty field in any row fails the whole list; the text is kept both
					// as an inbound property and in the exception.
					message.setPayload(null);
					((DefaultMuleMessage)message).setInboundProperty("xml2yigo_empty_message", totalMsg);
					throw new TransformerException(MessageFactory.createStaticMessage(totalMsg));
				}
			}
			return message;
		} else {
			// Any payload that is neither null nor a List is rejected.
			throw new TransformerException(MessageFactory.createStaticMessage("[" + getName() + " transformer] 不支持消息类型 [" + payload.getClass() + "]"));
		}
	}
	
	/**
	 * For each field rule, scans the lists under tableName in every row and reports only the first
	 * empty sub row found across all rows, then moves to the next rule, so each field adds at most
	 * one entry. A value counts as empty when it is null or "". Rows without the table key are
	 * skipped.
	 */
	private String checkEmptySubTable(List<Map> fieldList,List dataLisst,String tableName){
		String emptyMsg="";
		for(Map fieldMap:fieldList){
			String fieldKey=(String)fieldMap.get("fieldKey");
			Object primarykey=fieldMap.get("primarykey");
			Object fieldType=fieldMap.get("fieldType");
			Object caption=fieldMap.get("caption");
			
			for(int i=0;i<dataLisst.size();i++){
				Map dataMap=(Map)dataLisst.get(i);
				Object subTableList=dataMap.get(tableName);
				if(subTableList!=null){
					//代表表体中有符合需要检测的信息
					List<Map> subTableFeildList=(List)subTableList;
					boolean isHas=false;
					for(int j=0;j<subTableFeildList.size();j++){
						Object value=subTableFeildList.get(j).get(fieldKey);
						Object valueCode=subTableFeildList.get(j).get(fieldKey+"_code");
						if(value==null || "".equals(value)){
							
							// "itemid" fields report the failed dictionary lookup with the value
							// of fieldKey + "_code", e.g. fieldKey "dept" reads "dept_code"; other
							// types report the caption.
							if("itemid".equals(fieldType)){
								
								if("".equals(emptyMsg)){
									emptyMsg+="根据字段["+fieldKey+"_code]的值["+valueCode+"]未找到对应的字典";
								}else{
									emptyMsg+=",根据字段["+fieldKey+"_code]的值["+valueCode+"]未找到对应的字典";
								}
							}else{
								
								if("".equals(emptyMsg)){
									emptyMsg+="字段名为"+caption+"["+fieldKey+"]不能为空";
								}else{
									emptyMsg+=",字段名为"+caption+"["+fieldKey+"]不能为空";
								}
								
							}
							isHas=true;
							break;
						}
						
					}
					// Stops scanning further rows for this field once one empty sub row has been
					// reported.
					if(isHas){
						//只检测符合条件的第一行
						break;
					}
					
				}
			}
		
		}
		
		return emptyMsg;
	}
	
	
	
	
	/**
	 * Same rule as for sub tables, but on the rows themselves: for each field, the first row with
	 * a null or "" value adds one entry, so ten empty rows still give one message for that field.
	 */
	private String  checkEmptyMainTable(List<Map> fieldList,List dataLisst){
		String emptyMsg="";
		for(Map fieldMap:fieldList){
			String fieldKey=(String)fieldMap.get("fieldKey");
			Object primarykey=fieldMap.get("primarykey");
			Object fieldType=fieldMap.get("fieldType");
			Object caption=fieldMap.get("caption");
			
			for(int i=0;i<dataLisst.size();i++){
				Map dataMap=(Map)dataLisst.get(i);
				Object value=dataMap.get(fieldKey);
				Object valueCode=dataMap.get(fieldKey+"_code");
				if(value==null || "".equals(value)){
					
					if("itemid".equals(fieldType)){
						
						if("".equals(emptyMsg)){
							emptyMsg+="根据字段["+fieldKey+"_code]的值["+valueCode+"]未找到对应的字典";
						}else{
							emptyMsg+=",根据字段["+fieldKey+"_code]的值["+valueCode+"]未找到对应的字典";
						}
					}else{
						
						if("".equals(emptyMsg)){
							emptyMsg+="字段名为"+caption+"["+fieldKey+"]不能为空";
						}else{
							emptyMsg+=",字段名为"+caption+"["+fieldKey+"]不能为空";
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

	/**
	 * Setting this takes effect only while the parsed rules map is empty.
	 */
	public void setNotAllowblankFiledsXml(String notAllowblankFiledsXml) {
		this.notAllowblankFiledsXml = notAllowblankFiledsXml;
	}



}
