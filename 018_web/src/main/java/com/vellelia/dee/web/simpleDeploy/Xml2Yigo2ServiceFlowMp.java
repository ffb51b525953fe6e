/*
 * Turns a field description of one or more tables into a deployment description for a service that
 * writes records to a Yigo 2.0 endpoint. xml2Yigo2ServiceMp records interface and service
 * metadata, then passes each table's field store through handleBillFields, which fills the
 * instance maps of non-blank fields, dictionary lookups, primary keys and key mappings.
 * generateFlowMp then reads that state and asks SimpleMpFactory for an ordered list of processor
 * maps. None of the instance state is cleared, so a second call on the same instance adds to what
 * the first one left.
 */
package com.vellelia.dee.web.simpleDeploy;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.mpFactory.AbstractMpFactory;
import com.vellelia.dee.web.simpleDeploy.mpFactory.SimpleMpFactory;
import com.vellelia.dee.web.simpleDeploy.util.SdUtils;
import com.vellelia.dee.web.util.ProcessCheck;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class Xml2Yigo2ServiceFlowMp  {

	/**
	 * Under "tableNames" holds the String[] of table names; under each table name, a list of maps
	 * (fieldKey, primaryKey, dataType, caption) for fields flagged allowBlank or primaryKey. The
	 * whole map is serialized for the empty-field check.
	 */
	private Map notAllowblankFileds=new HashMap();
	/**
	 * Per table, the dictionary lookups as maps of fieldKey, itemTable and selectQuery, in store
	 * order.
	 */
	private Map<String, List<Map>> dicFileds = new HashMap<String, List<Map>>();
	/**
	 * Per table, primary key field keys in store order; these decide op-plan, id-fields and the
	 * status where clause.
	 */
	private Map<String, List> primaryKeys = new HashMap<String, List>();
	private Map<String,String> interfaceMap = new HashMap<String, String>();
	private List<Map> serviceList = new ArrayList<Map>();
	/**
	 * Entries built by SdUtils.mapKeyMappingGe from a lower-cased name and the name as given, for
	 * every field of every table plus each detail table name.
	 */
	private List<Map> mapKeyMappingList = new ArrayList<Map>();
	
	private BusinessDataProcess businessDataProcess;

	private ICoreDataAccess coreDataAccess;
	private IDeployDataAccess deployDataAccess;
	
	public Xml2Yigo2ServiceFlowMp(BusinessDataProcess businessDataProcess,ICoreDataAccess coreDataAccess,IDeployDataAccess deployDataAccess) {
		this.businessDataProcess = businessDataProcess;
		this.coreDataAccess = coreDataAccess;
		this.deployDataAccess=deployDataAccess;
	}
	
    /**
     * fieldMap must hold billTable and billDbTable as comma-separated lists in matching order,
     * plus a "<table>_store" list for each billTable name; a missing billTable makes split throw
     * NullPointerException. Returns a one-entry map from serviceName to the flow map.
     */
    public Map xml2Yigo2ServiceMp(final Map	fieldMap, final String serviceName, String desc) throws Exception {
		interfaceMap.put("text", serviceName);
		interfaceMap.put("startIndex","");
		interfaceMap.put("autoRun","false");
		interfaceMap.put("description",desc);
		interfaceMap.put("responseTime","600000");
		
		// An absent recordMpLog is stored as an empty string.
		Object recordMpLog = fieldMap.get("recordMpLog");
	    Map<String, String> servicesMap = new HashMap<String, String>();
	    servicesMap.put("text", serviceName);
	    if(null == recordMpLog){
	    	servicesMap.put("recordMpLog", "");
	    }else{
	    	servicesMap.put("recordMpLog", (String)recordMpLog);
	    }
		servicesMap.put("description",desc);
		servicesMap.put("id","");
		servicesMap.put("parentId", "");
		servicesMap.put("fromYuDeploy", serviceName);
		servicesMap.put("enable", "true");
		servicesMap.put("fileImport", "false");
		// serviceList grows by one entry per call and is read back through getServiceList.
		serviceList.add(servicesMap);
		
		String dataSourceId=(String) fieldMap.get("dataSourceId");
		String inboundType=(String) fieldMap.get("inboundType");
		String path=(String) fieldMap.get("path");
		String statusCanUpdate=(String) fieldMap.get("statusCanUpdate");
		String yigoUrl=(String) fieldMap.get("yigoUrl");
		String smooksConfig=(String) fieldMap.get("smooksConfig");
		String yigoKey=(String) fieldMap.get("yigoKey");
		String tableNames=(String) fieldMap.get("billTable");
		String trueTableNames = (String) fieldMap.get("billDbTable");
		// No trimming is done, so "H, D" yields a detail table named " D" with the leading space.
		String[] tableNamess=tableNames.split(",");
		String[] trueTableNamess = trueTableNames.split(",");
		notAllowblankFileds.put("tableNames", tableNamess);
		if(tableNamess!=null&&tableNamess.length>0){
			for(String tableName:tableNamess){
				List tableStore=(List) fieldMap.get(tableName+"_store");
				// The header test compares case-insensitively with the first name, so a later name
				// equal to it ignoring case is also treated as the header.
				if(tableName.equalsIgnoreCase(tableNamess[0])){
					//主表
					handleBillFields(tableName, tableStore, true);
				}else{
					//子表
					handleBillFields(tableName, tableStore, false);
				}
			}
		}
		
		// Must follow the loop, because generateFlowMp reads the maps that handleBillFields has
		// just filled.
		Map mpMap=generateFlowMp(serviceName, tableNamess,  yigoKey, smooksConfig, dataSourceId, yigoUrl, inboundType, path,statusCanUpdate,trueTableNamess);
		
		Map mpServiceMap=new HashMap();
		mpServiceMap.put(serviceName, mpMap);
		return mpServiceMap;
	}

	
	/**
	 * Appends, in this order: the optional inbound (Http also adds an OGNL transformer), the
	 * Smooks transformer, header fixed fields, header dictionary lookups, the optional status
	 * lookup and check, fixed fields and lookups per detail table, key mapping, the empty-field
	 * check, and the Yigo 2.0 outbound.
	 */
	private Map generateFlowMp(String serviceName, String[] tableNames, String yigoKey,
			String smooksConfig,String dataSourceId,String yigoUrl,String inboundType,String path,String statusCanUpdate,String[] trueTableNames) throws Exception{
		Map mpMap=new HashMap();
		// 主表
		String headerTableName=tableNames[0];
		String trueHeaderTableName = trueTableNames[0];
		// 子表
		String subTableName="";
		// Joins detail names with commas: [H, D1, D2] gives "D1,D2". With a single table it stays
		// empty, which drops formKey and auto-delete-unknown-detail from the header fixed fields.
		for(int i=1;i<tableNames.length;i++){
			if(subTableName.equals("")){
				subTableName=subTableName+tableNames[i];
			}else{
				subTableName=subTableName+","+tableNames[i];
			}
		}
			
		AbstractMpFactory smpf=new SimpleMpFactory(businessDataProcess,coreDataAccess);
		List mps=new ArrayList();
		Map map =null;
			//新增入口
			if(inboundType!=null&&!inboundType.equals("")){
				// The path goes in as request_channel JSON. Assert.isNull throws
				// IllegalArgumentException carrying the returned text whenever the check returns
				// non-null, which stops generation.
				String crs=ProcessCheck.CheckRmiRequestChannel("","{\"request_channel\":\""+path+"\"}", deployDataAccess);
				Assert.isNull(crs, crs);
			// An inboundType other than Http or VM still passes the channel check but adds no
			// inbound entry.
			if("Http".equalsIgnoreCase(inboundType)){
				map=smpf.createHttpInbound(serviceName,"inbound","Http", path, "false");
				mps.add(map);
				map=smpf.createOgnlTransformer(serviceName, "transformer_au", "OgnlTransformer", "interfacefile","false");
				mps.add(map);
			}else if("VM".equalsIgnoreCase(inboundType)){
				map=smpf.createVMInbound(serviceName,"inbound","VM", path, "false");
				mps.add(map);
			}
		}
			// The Smooks entry is named yigoKey plus "_dees"; it is added whether or not an
			// inbound was created.
			map=smpf.createSmooksMp(serviceName, "transformer_au", "smooksTransformer", smooksConfig,yigoKey+"_dees", "false");
			mps.add(map);
			
			//主表固定值
			List fixFields=fixFieldsParams(headerTableName, yigoKey, primaryKeys, subTableName);
			// The header gets the joined detail names, so only its fixed fields can carry formKey
			// and auto-delete-unknown-detail.
			map=smpf.createFixFieldMp(serviceName,"transformer_au", "FixFieldsAddTransformerForYigo2", headerTableName, fixFields,"false");
			mps.add(map);
			
			//主表数据字典
			List<Map> dicFieldList = dicFileds.get(headerTableName);
			if(dicFieldList!=null&&!dicFieldList.isEmpty()){
				for(int i=0;i<dicFieldList.size();i++){
					Map dicFieldMap = dicFieldList.get(i);
					String fieldKey = (String)dicFieldMap.get("fieldKey");
					String selectQuery = (String)dicFieldMap.get("selectQuery");
					map=smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer",headerTableName , selectQuery, dataSourceId, fieldKey, "false");
					mps.add(map);
				}
			}
			// 主表可更新状态判断
			if(statusCanUpdate!=null&&!"".equals(statusCanUpdate.trim())){
				List headerPri = primaryKeys.get(headerTableName);
					if(headerPri!=null&&!headerPri.isEmpty()){
						String whereSql="";
						// Keys [ID, NO] produce "ID=#[map-payload:ID?]  and NO=#[map-payload:NO?]
						// ", one placeholder per key read from the payload.
						for(int i=0;i<headerPri.size();i++){
							String field = (String)headerPri.get(i);
							if(whereSql.equals("")){
								whereSql=whereSql+field+"=#[map-payload:"+field+"?] ";
							}else{
								whereSql=whereSql+" and "+field+"=#[map-payload:"+field+"?] ";
							}
						}
						String selectStatusSQL=coreDataAccess.findSimpleDeployProp().getProperty("selectBillStatus");
						// The selectBillStatus property is formatted with a fixed alias, the
						// header's database table name from billDbTable, and the where clause. The
						// following lookup writes its result under the field key "status".
						String selectStatus = MessageFormat.format(selectStatusSQL,"bokedee_xml2yigo_currentstatus",trueHeaderTableName,whereSql);
						map=smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer",headerTableName , selectStatus, dataSourceId, "status", "false");
						mps.add(map);
						
						// The header key list is serialized with XStream and handed to the status
						// check together with statusCanUpdate.
						map=smpf.createCheckCanUpdateStatus(serviceName, "transformer_au", "CheckCanUpdateStatusTransformer",statusCanUpdate,ObjectEncodingHelper.toXStream((Serializable) headerPri),"false");
						mps.add(map);
					}
			}
				
			// 子表
			for(int i=1;i<tableNames.length;i++){
				// 固定值添加
				fixFields = fixFieldsParams(tableNames[i], yigoKey, primaryKeys,null);
				// Detail entries use the path "header/detail"; passing null leaves out formKey and
				// auto-delete for detail tables.
				map = smpf.createFixFieldMp(serviceName, "transformer_au", "FixFieldsAddTransformerForYigo2",headerTableName+"/"+tableNames[i], fixFields, "false");
				mps.add(map);
				
				List<Map> subDicFieldList = dicFileds.get(tableNames[i]);
				// 子表数据字典
				if(subDicFieldList!=null&&!subDicFieldList.isEmpty()){
					for(int j=0;j<subDicFieldList.size();j++){
						Map dicFieldMap = subDicFieldList.get(j);
						String fieldKey = (String)dicFieldMap.get("fieldKey");
						String selectQuery = (String)dicFieldMap.get("selectQuery");
						map=smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer",headerTableName+"/"+tableNames[i] , selectQuery, dataSourceId, fieldKey, "false");
						mps.add(map);
					}
				}
			}
			
			// Built from mapKeyMappingList as collected in handleBillFields.
			map=smpf.createMapkeyMapping(serviceName, "transformer_au", "MapKeyMapping", mapKeyMappingList, "false");
			mps.add(map);
			
			//主子表非空字段验证
			map=smpf.createCheckFieldEmpty(serviceName, "transformer_unau", "CheckFieldEmptyForYigo2Transformer",
					ObjectEncodingHelper.toXStream((Serializable) notAllowblankFileds), "false");
			// Unlike the entries before it, this one uses the "transformer_unau" role, and its
			// serialized map includes the tableNames array.
			mps.add(map);
		
			//YIGO2.0  ouboud
			map=smpf.createYigo2OutboundMp(serviceName, "outbound", "YIGO2.0", yigoUrl, "false");
			mps.add(map);
			
		// The whole ordered list is stored under the key "normal".
		mpMap.put("normal",mps);
		return mpMap;
	}

	/**
	 * With yigoKey K, primary keys [ID] and subTableNames "D1", this gives thing-name K, formKey
	 * K, op-plan insert-or-update, id-fields ID and auto-delete-unknown-detail D1. With no keys
	 * and null subTableNames, only thing-name K and op-plan insert remain.
	 */
	private  List fixFieldsParams(String tableName,String yigoKey,Map<String, List> primaryKeyMap,String subTableNames){
		List primaryKey=primaryKeyMap.get(tableName);
			List fixFields=new ArrayList();
			Map fixField=new HashMap();
			// business
			fixField.put("key", "mule.adapter.thing-name");
			fixField.put("value", yigoKey);
			fixFields.add(fixField);
			
			// formKey
			fixField=new HashMap();
			if(subTableNames!=null&&!"".equals(subTableNames)){
				fixField.put("key", "mule.adapter.formKey");
				fixField.put("value", yigoKey);
				fixFields.add(fixField);
			}
			
			//op-plan
			fixField=new HashMap();
			fixField.put("key", "mule.adapter.op-plan");
			// A table with any primary key is upserted; without keys, rows are only inserted.
			if(primaryKey!=null&&!primaryKey.isEmpty()){
				fixField.put("value", "insert-or-update");
			}else{
				fixField.put("value", "insert");
			}
			fixFields.add(fixField);
			
		    //idFields
			fixField=new HashMap();
			if(primaryKey!=null&&!primaryKey.isEmpty()){
				fixField.put("key", "mule.adapter.id-fields");
				String idFields="";
				// Joins the keys with commas in store order, for example "ID,NO".
				for(int j=0;j<primaryKey.size();j++){
					if(idFields.equals("")){
						idFields=idFields+primaryKey.get(j);
					}else{
						idFields=idFields+","+primaryKey.get(j);
					}
				}
				fixField.put("value", idFields);
				fixFields.add(fixField);
			}
				
			//auto-delete-unknown-detail
			fixField = new HashMap();
			if(subTableNames!=null&&!"".equals(subTableNames)){
				fixField.put("key", "mule.adapter.auto-delete-unknown-detail");
				fixField.put("value", subTableNames);
				fixFields.add(fixField);
			}
			
			return fixFields;
	}
	
	/**
	 * 处理业务对象字段
	 * @param tableName
	 */
	@SuppressWarnings("deprecation")
	private void handleBillFields(String tableName,List tableStore,boolean isMainTable) {
		// Starts from any lists already stored for this table, so a repeated table name appends to
		// them instead of replacing them.
		Object mainNotBlankFieldsList	= notAllowblankFileds.get(tableName);
		List dicFieldsList = dicFileds.get(tableName);
		List primaryKeyList = primaryKeys.get(tableName);
		
		if(!isMainTable) {
			// A detail table also gets a mapping for its own name, lower-cased versus as given.
			mapKeyMappingList.add(SdUtils.mapKeyMappingGe(tableName.toLowerCase(),tableName,"1"));
		}
		
		// A missing store for a listed table makes tableStore null and throws NullPointerException
		// here.
		for(int i=0;i<tableStore.size();i++) {
			Map fieldMap=(Map) tableStore.get(i);
			String fieldKey=(String) fieldMap.get("key");
			Object allowblank=fieldMap.get("allowBlank");
			Object primarykey=fieldMap.get("primaryKey");
			Object itemTable=fieldMap.get("dicTable");
			Object dataType=fieldMap.get("dataType");//字段类型
			Object caption=fieldMap.get("caption");//中文名称
			
			if(isMainTable) {
				// Only the key is lower-cased for detail fields: table "Lines" and key "Qty" give
				// "Lines.qty" and "Lines.Qty".
				mapKeyMappingList.add(SdUtils.mapKeyMappingGe(fieldMap.get("key").toString().toLowerCase(), fieldMap.get("key").toString(),"1"));
			}else {
				mapKeyMappingList.add(SdUtils.mapKeyMappingGe(tableName+"."+fieldMap.get("key").toString().toLowerCase(),tableName+"."+fieldMap.get("key"),"1"));
			}
			
			
			//非空字段,含主键
			if((allowblank!=null&&!allowblank.equals("")&&Boolean.valueOf((String)allowblank))
					||(primarykey!=null&&!primarykey.equals("")&&Boolean.valueOf((String)primarykey))){
				// Reached when allowBlank or primaryKey is the string "true" in any case;
				// Boolean.valueOf gives false for any other text, and a non-String value fails the
				// cast.
				if(mainNotBlankFieldsList==null){
					mainNotBlankFieldsList=new ArrayList();
				}
				Map map=new HashMap();
				map.put("fieldKey", fieldKey);
				map.put("primaryKey", primarykey);
				map.put("dataType", dataType);
				map.put("caption", caption);
				((List)mainNotBlankFieldsList).add(map);
				// Re-putting after each add keeps the map pointing at a list that may have just
				// been created.
				notAllowblankFileds.put(tableName, mainNotBlankFieldsList);
			}
			
			//数据字典
			if(itemTable!=null&&!"".equals(itemTable)){
				if(dicFieldsList==null){
					dicFieldsList=new ArrayList();
				}
				Map dicField=new HashMap();
				dicField.put("fieldKey", fieldKey);
				dicField.put("itemTable", itemTable);
				//表达式
				if(((String)itemTable).trim().toUpperCase().startsWith("SELECT")){
					dicField.put("selectQuery", itemTable);
				}else{
					//字典
					String query=coreDataAccess.findSimpleDeployProp().getProperty("selectDictionaryCodeQuery_yigo2");
					String rquery=MessageFormat.format(query,fieldKey,itemTable,fieldKey);
					dicField.put("selectQuery",rquery);
				}
				dicFieldsList.add(dicField);
				dicFileds.put(tableName, dicFieldsList);
			}
			
			//主键字段
			if( primarykey!=null&&!primarykey.equals("")&&Boolean.valueOf((String) primarykey)){
				if(primaryKeyList==null){
					primaryKeyList=new ArrayList();
				}
				primaryKeyList.add(fieldKey);
				primaryKeys.put(tableName, primaryKeyList);
			}
		}
	}

	/**
	 * Returns the live map that xml2Yigo2ServiceMp fills, not a copy.
	 */
	public Map<String, String> getInterfaceMap() {
		return interfaceMap;
	}


	public void setInterfaceMap(Map<String, String> interfaceMap) {
		this.interfaceMap = interfaceMap;
	}


	/**
	 * Returns the live list with one entry per xml2Yigo2ServiceMp call.
	 */
	public List<Map> getServiceList() {
		return serviceList;
	}
}
