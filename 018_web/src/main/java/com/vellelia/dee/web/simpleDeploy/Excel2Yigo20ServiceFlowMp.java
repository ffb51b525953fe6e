/*
 * Builds the processor descriptors for a service that reads rows from an Excel sheet and writes
 * them as bills to a Yigo 2.0 endpoint. excel2Yigo20ServiceMp reads settings from a field map and
 * records service metadata in interfaceMap and serviceList. It then calls handleBillFields once
 * per bill table, which fills the shared maps: required fields, dictionary lookups, primary keys,
 * key mappings, sheet columns and group fields. Finally it picks generateFlowMp for one chain, or
 * generateProcessFlowMp for two chains joined by a VM dispatch; both read that shared state.
 * Nothing is ever cleared, so a second call on the same instance appends to the earlier lists.
 */
package com.vellelia.dee.web.simpleDeploy;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.mpFactory.AbstractMpFactory;
import com.vellelia.dee.web.simpleDeploy.mpFactory.SimpleMpFactory;
import com.vellelia.dee.web.simpleDeploy.util.SdUtils;
import com.vellelia.dee.web.simpleDeploy.util.YigoFieldTypeMapping;
import com.vellelia.dee.web.util.ProcessCheck;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class Excel2Yigo20ServiceFlowMp {
	
	/**
	 * Under "tableNames" holds the String[] of bill table names. Under each table name it holds a
	 * List of {fieldKey, primaryKey, dataType, caption} maps, one for each field whose allowBlank
	 * or primaryKey flag is "true". The whole map is serialized with XStream for the empty-field
	 * check.
	 */
	private Map notAllowblankFileds = new HashMap();
	
	/**
	 * Table name to a list of {fieldKey, itemTable, selectQuery} maps; each entry becomes one
	 * value-lookup processor for that table.
	 */
	private Map<String, List<Map>> dicFileds = new HashMap<String, List<Map>>();
	
	/**
	 * Table name to the field keys flagged as primary key, in store order; a non-empty list
	 * switches the op-plan to insert-or-update and enables the status check.
	 */
	private Map<String, List> primaryKeys = new HashMap<String, List>();
	
	/**
	 * Interface metadata (text, description, a 600000 response time, autoRun false), read back by
	 * callers through getInterfaceMap.
	 */
	private Map<String, String> interfaceMap = new HashMap<String, String>();
	
	/**
	 * One service entry, plus a second "_process" entry when dispatchVM is true.
	 */
	private List<Map> serviceList = new ArrayList<Map>();
	
	/**
	 * Pairs of lower-cased and original field keys, prefixed with "table." for detail tables,
	 * consumed by the MapKeyMapping processor.
	 */
	private List<Map> mapKeyMappingList = new ArrayList<Map>();
	
	/**
	 * Sheet configuration with index, name and loop{title, startLine, endConditions, list};
	 * handleBillFields appends one column entry per field of every table, and the whole map is
	 * later serialized to JSON.
	 */
	private Map xlsConfigMap = new HashMap();
	
	/**
	 * Comma-terminated field keys of the first table only, e.g. "ID,NAME,", used as the Group key
	 * fields.
	 */
	private String fields = "";
	
	/**
	 * Name of the second bill table, or empty when there is only one; an empty value skips the
	 * Group processor.
	 */
	private String subField = "";
	
	/**
	 * First entry of billDbTable, substituted as the real table name into the bill status query.
	 */
	private String trueHeaderTableName = "";
	
	private BusinessDataProcess businessDataProcess;
	
	private ICoreDataAccess coreDataAccess;
	
	private IDeployDataAccess deployDataAccess;
	
	/**
	 * Only stores the collaborators; all per-service state starts empty.
	 */
	public Excel2Yigo20ServiceFlowMp(final BusinessDataProcess businessDataProcess,final ICoreDataAccess coreDataAccess,final IDeployDataAccess deployDataAccess) {
		this.businessDataProcess = businessDataProcess;
		this.coreDataAccess = coreDataAccess;
		this.deployDataAccess = deployDataAccess;
	}
	
	/**
	 * Returns a map from service name to {"normal": processor list}, with a second "_process"
	 * entry when dispatchVM is true. handleBillFields must run for every table before either
	 * generator, because they read the state it fills.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map excel2Yigo20ServiceMp(final Map fieldMap,final ICoreDataAccess coreDataAccess, final String serviceName, final String desc) throws Exception {
		
		//sevice config
		
		interfaceMap.put("text", serviceName);
		interfaceMap.put("startIndex", "");
		interfaceMap.put("autoRun", "false");
		interfaceMap.put("description", desc);
		interfaceMap.put("responseTime", "600000");
		
		Object recordMpLog = fieldMap.get("recordMpLog");
		
		// A missing "dispatchVM" entry throws NullPointerException; parseBoolean yields true only
		// for "true" in any case.
		Boolean dispatchVM = Boolean.parseBoolean(fieldMap.get("dispatchVM").toString());
		
		Map<String,String> servicesMap = new HashMap<String,String>();
		servicesMap.put("text", serviceName);
		if(recordMpLog == null) {
			servicesMap.put("recordMpLog", "");
		} else {
			servicesMap.put("recordMpLog", (String)recordMpLog);
		}
		servicesMap.put("description", desc);
		servicesMap.put("id", "");
		servicesMap.put("parentId", "");
		servicesMap.put("fromYuDeploy", serviceName);
		servicesMap.put("enable", "true");
		servicesMap.put("fileImport", "false");
		// Added before the channel check, so serviceList holds this entry even if the check below
		// throws.
		serviceList.add(servicesMap);
		
		String dataSourceId = (String)fieldMap.get("dataSourceId");
		
		String inboundType = (String)fieldMap.get("inboundType");
		
		String path = (String)fieldMap.get("path");
		
		String statusCanUpdate = (String)fieldMap.get("statusCanUpdate");
		
		String yigoUrl = (String)fieldMap.get("yigoUrl");
		
		String yigoKey = (String)fieldMap.get("yigoKey");
		
		String tableNames = (String)fieldMap.get("billTable");
		
		String sheetName = (String)fieldMap.get("sheetName");
		
		String sheetIndex = (String)fieldMap.get("sheetIndex");
		
		String sheetStartLine = (String)fieldMap.get("sheetStartLine");
		
		String sheetTitle = (String)fieldMap.get("sheetTitle");
		
		String endConditions = (String)fieldMap.get("endConditions");
		
		// Null sheet index and name become empty strings; title and startLine are stored as given.
		xlsConfigMap.put("index",  sheetIndex == null ? "" : sheetIndex);
		
		xlsConfigMap.put("name",  sheetName == null ? "" : sheetName);
		
		Map loop = new HashMap();
		
		loop.put("title", sheetTitle);
		
		loop.put("startLine", sheetStartLine);
		
		loop.put("endConditions", endConditions == null ? "" : endConditions);
		
		loop.put("list", new ArrayList<Map<String, String>>());
		
		xlsConfigMap.put("loop",  loop);
		
		// "HEAD,DETAIL1,DETAIL2" yields three names; the first is the header table, the rest are
		// detail tables. A null billTable throws here.
		String[] tableNamess = tableNames.split("\\,");
		
		String  trueTableNames = (String)fieldMap.get("billDbTable");
		
		String[] trueTableNamess = trueTableNames.split("\\,");
		
		// Only the first real table name is kept; it must line up with the first logical name in
		// billTable.
		trueHeaderTableName = trueTableNamess[0];
		
		notAllowblankFileds.put("tableNames", tableNamess);
		
		if(tableNamess!=null&&tableNamess.length>0) {
			for(int i =0; i<tableNamess.length;i++) {
				// Each table's field rows come from the entry "<table>_store"; a missing entry
				// makes handleBillFields throw on size().
				List tableStore = (List)fieldMap.get(tableNamess[i] + "_store");
				
				// A later name equal to the first ignoring case is also handled as a main table.
				if(tableNamess[i].equalsIgnoreCase(tableNamess[0])) {
					handleBillFields(tableNamess[i], tableStore, i, true);
				}else {
					handleBillFields(tableNamess[i], tableStore, i, false);
				}
				
				// Only the second table becomes the Group sub-field; a third or later table is not
				// used for grouping.
				if(i==1) {
					subField = tableNamess[i];
				}
			}
		}
		
		String crs = ProcessCheck.CheckRmiRequestChannel("",
				 "{\"request_channel\":\"" +path+"\"}",deployDataAccess);
		
		// A non-null result from the channel check is a message and becomes the
		// IllegalArgumentException text, aborting before any processor is built.
		Assert.isNull(crs, crs);
		if(dispatchVM) {
			// The copy keeps recordMpLog and description; the "_process" name matches the VM path
			// used for the second chain.
			Map<String,String> servicesMapProcess = new HashMap<String,String>(servicesMap);
			servicesMapProcess.put("text", serviceName+"_process");
			servicesMapProcess.put("fromYuDeploy", serviceName+"_process");
			servicesMapProcess.put("enable", "true");
			servicesMapProcess.put("fileImport", "false");
			serviceList.add(servicesMapProcess);
			Map mpServiceMap = generateProcessFlowMp(serviceName,tableNamess,yigoKey,dataSourceId,yigoUrl,inboundType,path,statusCanUpdate);
			return mpServiceMap;
		} else {
			Map mpMap = generateFlowMp(serviceName,tableNamess,yigoKey,dataSourceId,yigoUrl,inboundType,path,statusCanUpdate,trueTableNamess);
			Map mpServiceMap = new HashMap();
			mpServiceMap.put(serviceName, mpMap);
			return mpServiceMap;
		}
	}
	
	/**
	 * Builds one chain in this order: inbound, sheet parsing, key case handling, optional
	 * grouping, header fix fields and lookups, optional status check, then per-detail fix fields
	 * and lookups, key mapping, empty-field check and the Yigo outbound.
	 */
	private Map generateFlowMp(final String serviceName,final String[] tableNames,final String yigoKey,final String dataSourceId,
			final String yigoUrl,final String inboundType,final String path,final String statusCanUpdate,final String[] trueTableNames) throws Exception {
		Map mpMap = new HashMap();

		String headerTableName = tableNames[0];

		// Same value as the field of this name, since both come from billDbTable's first entry.
		String trueHeaderTableName = trueTableNames[0];

		String subTableName = "";

		// Joins detail tables: ["H","D1","D2"] gives "D1,D2"; with one table it stays empty, which
		// drops formKey and auto-delete from the header fix fields.
		for(int i=1;i<tableNames.length;i++) {
			if(subTableName.equals("")) {
				subTableName += tableNames[i];
			} else {
				subTableName += "," + tableNames[i];
			}
		}

		AbstractMpFactory smpf = new SimpleMpFactory(businessDataProcess,coreDataAccess);

		List mps = new ArrayList();

		Map map = null;
		// An inbound type other than Http or VM, or none, adds no inbound processor.
		if(inboundType != null && !inboundType.equals("")) {
			if("Http".equalsIgnoreCase(inboundType)) {
				map = smpf.createHttpInbound(serviceName, "inbound", "Http", path, "false");
				
				mps.add(map);
				
				// Only the Http inbound is followed by this OGNL transformer; the VM inbound feeds
				// the next step directly.
				map = smpf.createOgnlTransformer(serviceName, "transformer_au", "OgnlTransformer", "interfacefile", "false");
				
				mps.add(map);
			} else if("VM".equalsIgnoreCase(inboundType)) {
                map = smpf.createVMInbound(serviceName, "inbound", "VM", path, "false");
				
				mps.add(map);
			}
		}
		List<Map<String, String>> loopList = (List<Map<String, String>>)((Map)xlsConfigMap.get("loop")).get("list");
		// Yigo data types in the column list are mapped to Excel types before serialization.
		loopList = YigoFieldTypeMapping.yigoTypeToExcelType(coreDataAccess, loopList);
		for(int i=0;i<loopList.size();i++) {
			HashMap lmap = (HashMap)loopList.get(i);
			// Only this single-chain variant rewrites a "long" column type to "String"; a null
			// type throws here.
			if (((String)lmap.get("type")).equalsIgnoreCase("long")) {
				lmap.put("type", "String");
			}
		}
		((Map)xlsConfigMap.get("loop")).put("list", loopList);
		// The serialized sheet config carries the column list already converted above.
		String deployMapping = JSONUtil.toJson(xlsConfigMap);
		
		map = smpf.createXlsToListOrMapSimple(serviceName, "transformer_au", "XlsToListOrMapSimple", deployMapping, "false");
		
		mps.add(map);
		
		map = smpf.createIgnoreCaseListOfMap(serviceName, "transformer_au", "IgnoreCaseListOfMap", "true", "false");
		
		mps.add(map);
		
		if(!subField.equals("")) {
			map = smpf.createGroup(serviceName, "transformer_au", "Group", fields, subField, "false");
			
			mps.add(map);
		}

		// Header fix fields get the detail names so the adapter receives formKey and auto-delete
		// for the listed details.
		List fixFields = fixFieldsParams(headerTableName,yigoKey,primaryKeys,subTableName);
		
		map = smpf.createFixFieldMp(serviceName, "transformer_au", "FixFieldsAddTransformerForYigo2", headerTableName, fixFields, "false");
		
		mps.add(map);
		
		List<Map> dicFieldList = dicFileds.get(headerTableName);
		
		// One lookup processor per dictionary field of the header table, in field order.
		if(dicFieldList!=null&&!dicFieldList.isEmpty()) {
			for(int i =0;i<dicFieldList.size();i++) {
				Map dicFieldMap = dicFieldList.get(i);
				
				String fieldKey = (String)dicFieldMap.get("fieldKey");
				
				String selectQuery = (String)dicFieldMap.get("selectQuery");
				
				map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer", headerTableName, selectQuery, dataSourceId, fieldKey, "false");
				
				mps.add(map);
			}
		}
		
		// The status check runs only when statusCanUpdate is non-blank and the header table has
		// primary keys.
		if(statusCanUpdate!=null&&!"".equals(statusCanUpdate.trim())) {
			List headerPri = primaryKeys.get(headerTableName);
			if(headerPri!=null&&!headerPri.isEmpty()) {
				String whereSql = "";
				// For keys [ID, NO] this builds "ID=#[map-payload:ID?]  and NO=#[map-payload:NO?]
				// ".
				for(int i=0;i<headerPri.size();i++)
				{
					String field = (String)headerPri.get(i);
					
					if(whereSql.equals("")) {
						whereSql += field + "=#[map-payload:"+field+"?] ";
					} else {
						whereSql += " and " + field + "=#[map-payload:"+field+"?] ";
					}
				}
				
				// MessageFormat treats apostrophes in this property template as quote characters,
				// so literal quotes there must be doubled.
				String selectStatusSQL = coreDataAccess.findSimpleDeployProp().getProperty("selectBillStatus" );
				
				// Placeholders are {0} the alias for the current status column, {1} the real
				// header table name, and {2} the where clause. The process-flow variant also passes
				// the real database name.
				String selectStatus = MessageFormat.format(selectStatusSQL,new Object[] {"bokedee_xml2yigo_currentstatus", trueHeaderTableName, whereSql});
				
				// The looked-up value is stored under "status" for the check that follows.
				map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer", headerTableName, selectStatus, dataSourceId, "status", "false");
				
				mps.add(map);
				
				// Receives the allowed statuses and the XStream form of the header key list.
				map = smpf.createCheckCanUpdateStatus(serviceName, "transformer_au", "CheckCanUpdateStatusTransformer", statusCanUpdate, ObjectEncodingHelper.toXStream((Serializable) headerPri), "false");
				
				mps.add(map);
				
			}
		}
		
		// Detail processors target the path "header/detail"; passing null leaves out formKey and
		// auto-delete for details.
		for(int i =1;i<tableNames.length;i++) {
			
			fixFields = fixFieldsParams(tableNames[i],yigoKey,primaryKeys,null);
			
			map = smpf.createFixFieldMp(serviceName, "transformer_au", "FixFieldsAddTransformerForYigo2", headerTableName+"/"+tableNames[i], fixFields, "false");

			mps.add(map);

			List<Map> subDicFieldList = dicFileds.get(tableNames[i]);

			if(subDicFieldList!=null&&!subDicFieldList.isEmpty()) {
				for(int j =0;j<subDicFieldList.size();j++) {
					Map dicFieldMap = subDicFieldList.get(j);

					String fieldKey = (String)dicFieldMap.get("fieldKey");

					String selectQuery = (String)dicFieldMap.get("selectQuery");

					map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer", headerTableName+"/"+tableNames[i], selectQuery, dataSourceId, fieldKey, "false");

					mps.add(map);
				}
			}
		}
		
		map = smpf.createMapkeyMapping(serviceName, "transformer_au", "MapKeyMapping", mapKeyMappingList, "false");
		
		mps.add(map);
		
		// Runs as "transformer_unau", unlike the other transformers, and receives the whole
		// required-field map including "tableNames".
		map = smpf.createCheckFieldEmpty(serviceName, "transformer_unau", "CheckFieldEmptyForYigo2Transformer", ObjectEncodingHelper.toXStream((Serializable) notAllowblankFileds), "false");
		
		mps.add(map);
		
		map = smpf.createYigo2OutboundMp(serviceName, "outbound", "YIGO2.0", yigoUrl, "false");
		
		mps.add(map);
		
		mpMap.put("normal", mps);
		
		return mpMap;
	}
	
	/**
	 * Returns two chains. The first parses and groups the sheet, then hands off through a
	 * DispatchVM transformer; the second starts at a VM inbound named "<service>_process" and does
	 * the fix fields, lookups, checks and outbound.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map generateProcessFlowMp(String serviceName,final String[] tableNames,final String yigoKey,final String dataSourceId,
			final String yigoUrl,final String inboundType,final String path,final String statusCanUpdate) throws Exception {
		
		Map mpServiceMap = new HashMap();
		
		Map mpMap = new HashMap();
		
		String headerTableName = tableNames[0];
		
		String subTableName = "";
		
		for(int i = 1;i<tableNames.length;i++) {
			
			if(subTableName.equals("")) {
				subTableName += tableNames[i];
			} else {
				subTableName += "," + tableNames[i];
			}
		}
		
		AbstractMpFactory smpf = new SimpleMpFactory(businessDataProcess,coreDataAccess);
		
		List mps = new ArrayList();
		
		Map map = null;
		
		if(inboundType != null && !inboundType.equals("")) {
			if("Http".equalsIgnoreCase(inboundType)) {
				map = smpf.createHttpInbound(serviceName, "inbound", "Http", path, "false");
				
				mps.add(map);
				
				map = smpf.createOgnlTransformer(serviceName, "transformer_au", "OgnlTransformer", "interfacefile", "false");
				
				mps.add(map);
			} else if("VM".equalsIgnoreCase(inboundType)) {
                map = smpf.createVMInbound(serviceName, "inbound", "VM", path, "false");
				
				mps.add(map);
			}
		}
		List<Map<String, String>> loopList = (List<Map<String, String>>)((Map)xlsConfigMap.get("loop")).get("list");
		// Unlike generateFlowMp, "long" column types are not rewritten here.
		loopList = YigoFieldTypeMapping.yigoTypeToExcelType(coreDataAccess, loopList);
		((Map)xlsConfigMap.get("loop")).put("list", loopList);
		String deployMapping = JSONUtil.toJson(xlsConfigMap);
		
		map = smpf.createXlsToListOrMapSimple(serviceName, "transformer_au", "XlsToListOrMapSimple", deployMapping, "false");
		
		mps.add(map);
		
		map = smpf.createIgnoreCaseListOfMap(serviceName, "transformer_au", "IgnoreCaseListOfMap", "true", "false");
		
		mps.add(map);
		
		if(!subField.equals("")) {
			map = smpf.createGroup(serviceName, "transformer_au", "Group", fields, subField, "false");
			
			mps.add(map);
		}
		
		// Both selection arguments are empty strings; this processor ends the first chain.
		map = smpf.createDispatchVMWithSimpleSelect(serviceName, "transformer_au", "DispatchVMTransformer", "", "", "false");
		
		mps.add(map);
		
		mpMap.put("normal", mps);
		
		mpServiceMap.put(serviceName, mpMap);
		
		// Fresh containers, so the second chain does not share the first one's processor list.
		mpMap = new HashMap();
		
		mps = new ArrayList();
		
		// From here every processor belongs to the "_process" service, and the VM inbound listens
		// on that same name.
		serviceName = serviceName+"_process";
		
		map = smpf.createVMInbound(serviceName, "inbound", "VM", serviceName, "false");
		
		mps.add(map);
		
		// Header fix fields and everything after them are built exactly as in generateFlowMp, but
		// under the process service name.
		List fixFields = fixFieldsParams(headerTableName,yigoKey,primaryKeys,subTableName);
		
		map = smpf.createFixFieldMp(serviceName, "transformer_au", "FixFieldsAddTransformerForYigo2", headerTableName, fixFields, "false");
		
        mps.add(map);
		
		List<Map> dicFieldList = dicFileds.get(headerTableName);
		
		if(dicFieldList!=null&&!dicFieldList.isEmpty()) {
			for(int i =0;i<dicFieldList.size();i++) {
				Map dicFieldMap = dicFieldList.get(i);
				
				String fieldKey = (String)dicFieldMap.get("fieldKey");
				
				String selectQuery = (String)dicFieldMap.get("selectQuery");
				
				map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer", headerTableName, selectQuery, dataSourceId, fieldKey, "false");
				
				mps.add(map);
			}
		}
		
		if(statusCanUpdate!=null&&!"".equals(statusCanUpdate.trim())) {
			List headerPri = primaryKeys.get(headerTableName);
			if(headerPri!=null&&!headerPri.isEmpty()) {
				String whereSql = "";
				for(int i=0;i<headerPri.size();i++)
				{
					String field = (String)headerPri.get(i);
					
					if(whereSql.equals("")) {
						whereSql += field + "=#[map-payload:"+field+"?] ";
					} else {
						whereSql += " and " + field + "=#[map-payload:"+field+"?] ";
					}
				}
				
				// The status query reads the real header table from the field and uses the same
				// three arguments as the single-chain variant.
				String selectStatusSQL = coreDataAccess.findSimpleDeployProp().getProperty("selectBillStatus" );
				
				String selectStatus = MessageFormat.format(selectStatusSQL,new Object[] {"bokedee_xml2yigo_currentstatus", trueHeaderTableName, whereSql});
				
				map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer", headerTableName, selectStatus, dataSourceId, "status", "false");
				
				mps.add(map);
				
				map = smpf.createCheckCanUpdateStatus(serviceName, "transformer_au", "CheckCanUpdateStatusTransformer", statusCanUpdate, ObjectEncodingHelper.toXStream((Serializable) headerPri), "false");
				
				mps.add(map);
				
			}
		}
		
		for(int i =1;i<tableNames.length;i++) {
			
			fixFields = fixFieldsParams(tableNames[i],yigoKey,primaryKeys,null);
			
			map = smpf.createFixFieldMp(serviceName, "transformer_au", "FixFieldsAddTransformerForYigo2", headerTableName+"/"+tableNames[i], fixFields, "false");

			mps.add(map);

			List<Map> subDicFieldList = dicFileds.get(tableNames[i]);

			if(subDicFieldList!=null&&!subDicFieldList.isEmpty()) {
				for(int j =0;j<subDicFieldList.size();j++) {
					Map dicFieldMap = subDicFieldList.get(j);

					String fieldKey = (String)dicFieldMap.get("fieldKey");

					String selectQuery = (String)dicFieldMap.get("selectQuery");

					map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer", headerTableName+"/"+tableNames[i], selectQuery, dataSourceId, fieldKey, "false");

					mps.add(map);
				}
			}
		}
		
		map = smpf.createMapkeyMapping(serviceName, "transformer_au", "MapKeyMapping", mapKeyMappingList, "false");
		
		mps.add(map);
		
		map = smpf.createCheckFieldEmpty(serviceName, "transformer_unau", "CheckFieldEmptyForYigo2Transformer", ObjectEncodingHelper.toXStream((Serializable) notAllowblankFileds), "false");
		
		mps.add(map);
		
		map = smpf.createYigo2OutboundMp(serviceName, "outbound", "YIGO2.0", yigoUrl, "false");
		
		mps.add(map);
		
		mpMap.put("normal", mps);
		
		mpServiceMap.put(serviceName, mpMap);
		
		return mpServiceMap;
	}
	
	
	/**
	 * Builds adapter header entries for one table. For header "H" with keys [ID] and details
	 * "D1,D2": thing-name=yigoKey, formKey=yigoKey, op-plan=insert-or-update, id-fields=ID,
	 * auto-delete-unknown-detail=D1,D2. A detail call with null details yields only thing-name,
	 * op-plan and id-fields if keys exist.
	 */
	private List fixFieldsParams(final String tableName, final String yigoKey, final Map<String, List> primaryKeyMap, final String subTableNames) {
		
		List primaryKey = primaryKeyMap.get(tableName);
		
		List fixFields = new ArrayList();
		
		Map fixField = new HashMap();
		
		fixField.put("key", "mule.adapter.thing-name");
		
		fixField.put("value", yigoKey);
		
		fixFields.add(fixField);
		
		// The map created here is added only when details are given; otherwise it is dropped.
		fixField = new HashMap();
		
		if(subTableNames!=null&&!"".equals(subTableNames)) {
			fixField.put("key", "mule.adapter.formKey");
			
			fixField.put("value", yigoKey);
			
			fixFields.add(fixField);
		}
		
		fixField = new HashMap();
		
		fixField.put("key", "mule.adapter.op-plan");
		
		if(primaryKey!=null&&!primaryKey.isEmpty()) {
			fixField.put("value", "insert-or-update");
		} else {
			fixField.put("value", "insert");
		}
		
		fixFields.add(fixField);
		
		fixField = new HashMap();
		
		if(primaryKey!=null&&!primaryKey.isEmpty()) {
			fixField.put("key", "mule.adapter.id-fields");

			String idFields = "";
			// Keys [ID, NO] become "ID,NO".
			for(int j =0;j<primaryKey.size();j++) {
				if(idFields.equals("")) {
					idFields += primaryKey.get(j);
				} else {
					idFields += ","+primaryKey.get(j);
				}
			}

			fixField.put("value", idFields);
			
			fixFields.add(fixField);
		}
		
		fixField = new HashMap();
		
		if(subTableNames!=null&&!"".equals(subTableNames)) {
			fixField.put("key", "mule.adapter.auto-delete-unknown-detail");
			
			fixField.put("value", subTableNames);
			
			fixFields.add(fixField);
		}
		
		return fixFields;
	}
	
	/**
	 * Reads one table's field rows and appends to the shared state: a sheet column per row, a
	 * key-mapping pair, and, depending on flags, entries in the required-field, dictionary and
	 * primary-key maps. The index argument only decides whether keys are added to fields.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private void handleBillFields(final String tableName, final List tableStore, final int index, final boolean isMainTable) {
		
		// The three per-table lists are fetched once and written back under the table name
		// whenever they gain an entry, so repeated names keep extending one list.
		Object mainNotBlankFieldsList = notAllowblankFileds.get(tableName);
		
		List dicFieldsList = dicFileds.get(tableName);
		
		List primaryKeyList = primaryKeys.get(tableName);
		
		List<Map> loopList = (List<Map>)((Map)xlsConfigMap.get("loop")).get("list");
		
		// A detail table first gets a mapping for its own name, lower-cased to original.
		if(!isMainTable) {
			mapKeyMappingList.add(SdUtils.mapKeyMappingGe(tableName.toLowerCase(),tableName,"1"));
		}
		
		for(int i =0;i<tableStore.size();i++) {
			
			Map fieldMap = (Map)tableStore.get(i);
			
			String fieldKey = (String)fieldMap.get("key");
			
			String colName = (String)fieldMap.get("colName");
			
			Object allowblank = fieldMap.get("allowBlank");
			
			Object primarykey = fieldMap.get("primaryKey");
			
			Object itemTable = fieldMap.get("dicTable");
			
			Object dataType = fieldMap.get("dataType");
			
			Object caption = fieldMap.get("caption");
			
			if(index == 0) {
				
				// Only the first table contributes, and each key is followed by a comma, e.g.
				// "ID,NAME,".
				fields += fieldKey + ",";
			}
			
			Map loopMap = new HashMap();
			
			loopMap.put("col", colName);
			
			loopMap.put("mapping", fieldKey);
			
			// allowBlank null, "" or "false" gives isnull "true"; any other value gives "false".
			if(allowblank==null || allowblank.equals("") || allowblank.equals("false")) {
				loopMap.put("isnull","true");
			} else {
				loopMap.put("isnull","false");
			}
			loopMap.put("type", dataType);
			
			loopMap.put("row", "");
			
			loopList.add(loopMap);
			
			if(isMainTable) {
				mapKeyMappingList.add(SdUtils.mapKeyMappingGe(fieldMap.get("key").toString().toLowerCase(), fieldMap.get("key").toString(),"1"));
			} else {
				mapKeyMappingList.add(SdUtils.mapKeyMappingGe(tableName + "." + fieldMap.get("key").toString().toLowerCase(), tableName + "." + fieldMap.get("key"),"1"));
			}
			// A field is listed when either allowBlank or primaryKey is the string "true" ignoring
			// case; both flags must be Strings or the cast throws.
			if((allowblank!=null&&!allowblank.equals("")&&Boolean.valueOf((String) allowblank)) || (primarykey!=null && !primarykey.equals("")&&Boolean.valueOf((String) primarykey))) {
				if(mainNotBlankFieldsList == null) {
					mainNotBlankFieldsList = new ArrayList();
				}
				
				Map map = new HashMap();
				map.put("fieldKey", fieldKey);
				map.put("primaryKey", primarykey);
				map.put("dataType", dataType);
				map.put("caption", caption);
				((List)mainNotBlankFieldsList).add(map);
				
				notAllowblankFileds.put(tableName,mainNotBlankFieldsList);
			}
			
			if(itemTable != null&&!"".equals(itemTable)) {
				if(dicFieldsList == null) {
					dicFieldsList = new ArrayList();
				}
				
				Map dicField = new HashMap();
				
				dicField.put("fieldKey", fieldKey);
				
				dicField.put("itemTable", itemTable);
				// An itemTable starting with SELECT after trimming, in any case, is used as the
				// query itself.
				if(((String) itemTable).trim().toUpperCase().startsWith("SELECT")) {
					dicField.put("selectQuery", itemTable);
				}else {
					String query = coreDataAccess.findSimpleDeployProp().getProperty("selectDictionaryQuery_yigo2");
					// Any other value is a table name, filled into the
					// "selectDictionaryQuery_yigo2" template as {0}=field key, {1}=item table,
					// {2}=field key.
					String rquery = MessageFormat.format(query,fieldKey,itemTable,fieldKey);
					
					dicField.put("selectQuery", rquery);
				}
				
				dicFieldsList.add(dicField);
				
				dicFileds.put(tableName, dicFieldsList);
			}
			
			// Keys keep the order of the store, which fixes the order of id-fields and the status
			// where clause.
			if(primarykey!=null && !primarykey.equals("") && Boolean.valueOf((String) primarykey)) {
				if(primaryKeyList==null) {
					primaryKeyList = new ArrayList();
				}
				
				primaryKeyList.add(fieldKey);
				
				primaryKeys.put(tableName, primaryKeyList);
			}
		}
	}

	/**
	 * Holds the values written by excel2Yigo20ServiceMp once it has run.
	 */
	public Map<String, String> getInterfaceMap() {
		return interfaceMap;
	}

	/**
	 * A later build writes its interface values into the map set here.
	 */
	public void setInterfaceMap(final Map<String, String> interfaceMap) {
		this.interfaceMap = interfaceMap;
	}

	/**
	 * Returns the live list, so callers see any entries added afterwards.
	 */
	public List<Map> getServiceList() {
		return serviceList;
	}

}
