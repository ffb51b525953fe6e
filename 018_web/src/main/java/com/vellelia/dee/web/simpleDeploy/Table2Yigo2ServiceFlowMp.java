/*
 * Builds the configuration for a two-service flow that polls rows from an intermediate database
 * table and sends each batch to a yigo outbound endpoint. createJDBCConnector saves a JDBC
 * connector whose queries, by default, select rows with bokedeeflag 0 and later set that flag to 1
 * or 20, and it writes the connector and query ids back into the caller's fieldMap.
 * table2Yigo2InterService fills interfaceMap and serviceList, and table2Yigo2Mp then reads the
 * stored ids to build the step lists of the loop and process services. handleBillFields gathers
 * per-table field metadata into instance maps that generateProcessFlowMp reads afterwards, so
 * these maps grow with every call on the same instance. The first name in billTable is the header
 * table and the rest are detail tables.
 */
package com.vellelia.dee.web.simpleDeploy;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.mpFactory.AbstractMpFactory;
import com.vellelia.dee.web.simpleDeploy.mpFactory.SimpleMpFactory;
import com.vellelia.dee.web.simpleDeploy.util.SdUtils;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 简易部署，获取数据库表数据转换为yigo报文流程MP文件生成器
 */
public class Table2Yigo2ServiceFlowMp{

	/**
	 * Table name to the list of field descriptors checked by the CheckFieldEmpty step, plus the
	 * key "tableNames" holding the String[] of all table names; the whole map is serialized with
	 * XStream.
	 */
	private Map notAllowblankFileds = new HashMap();
	/**
	 * Table name to the dictionary-linked fields, each holding fieldKey, itemTable and
	 * selectQuery; each entry becomes one lookup step in the process flow.
	 */
	private Map<String,List<Map>> dicFileds = new HashMap<String, List<Map>>();
	/**
	 * Table name to the keys of fields flagged primaryKey; this decides the op-plan, the id-fields
	 * and whether the status check is built.
	 */
	private Map<String,List> primaryKeys = new HashMap<String, List>();
	/**
	 * Replaced as a whole by table2Yigo2InterService.
	 */
	private Map<String,String> interfaceMap = new HashMap<String, String>();
	/**
	 * Holds "tableNames" plus, per table, copies of the fields whose key differs from midKey; a
	 * mapping step is emitted only when more than that one entry exists.
	 */
	private Map<String,List> needMappingFields = new HashMap<String, List>();
	private List<Map> serviceList = new ArrayList<Map>();
	/**
	 * Key-mapping entries built in handleBillFields, each pairing a lower-cased name with the
	 * configured field key.
	 */
	private List<Map> mapKeyMappingList = new ArrayList<Map>();

	private BusinessDataProcess businessDataProcess;
	private ICoreDataAccess coreDataAccess;
	
	/**
	 * deployDataAccess is not kept; createJDBCConnector takes it again as a parameter.
	 */
	public Table2Yigo2ServiceFlowMp(BusinessDataProcess businessDataProcess, ICoreDataAccess coreDataAccess,IDeployDataAccess deployDataAccess){
		this.businessDataProcess = businessDataProcess;
		this.coreDataAccess = coreDataAccess;
	}

	/**
	 * 创建默认JDBC对象
	 * @param fieldMap
	 * @param deployDataAccess
	 * @param serviceName
	 */
	public boolean createJDBCConnector(Map fieldMap,IDeployDataAccess deployDataAccess,String serviceName){
		
		// Reuses or creates the connector named "<serviceName>_tableToYigo_jdbc", replaces its
		// queries, saves it and returns true only when the save returns a non-empty map.
		IIdentifierGenerator idGenerate = new UUIDHexGenerator(); 
		
		Map connectorMap = null;
		//从页面获取的中间表名称
		String billTable = fieldMap.get("billTable").toString().split(",")[0];
		String midDataSourceId = (String)fieldMap.get("midDataSourceId");
		// An existing connector with the same text is taken as the map to save, so its queries are
		// replaced rather than a second connector being added under that name.
		List<Map> list = deployDataAccess.findAllPublicDeployList("Connector.json");
		String connectText = serviceName+"_tableToYigo_jdbc";
		for(Map map : list){
			if(connectText.equals(map.get("text"))){
				connectorMap = map;
				break;
			}
		}
		if(connectorMap == null){
			connectorMap = new HashMap();
			connectorMap.put("text",connectText);
			connectorMap.put("description","");
			connectorMap.put("bigType","Connector.json");
			connectorMap.put("smallType", "Jdbc");
			connectorMap.put("transactionPerMessage", "false");
		}
		
		connectorMap.put("dataSourceRef", midDataSourceId);
		List<Map> queries = new ArrayList<Map>();
		Map selectQueryMap = new HashMap();
		String selectQueryId = (String)idGenerate.generate();
		String sqlMain = (String)fieldMap.get(billTable+"_sql");
		String sql = (String)fieldMap.get(billTable+"_sql");
		// 如果用户在表字段映射节点没有配置查询SQL，则从数据库中读取数据
		if(!sqlMain.toUpperCase().trim().startsWith("SELECT") && sqlMain.trim().split(" ").length == 1){
			// A value that does not start with SELECT and is a single space-separated word counts
			// as a table name: "mid_order" becomes "select * from mid_order where bokedeeflag =
			// 0", while "select a from t" is used as written.
			sql = "select * from "+sqlMain+" where bokedeeflag = 0";//查询为0的数据，查询没有转换为yigo报文的数据
		}
		// Each query entry carries a generated id, a key and the SQL text in value.
		selectQueryMap.put("id", selectQueryId);
		selectQueryMap.put("key", "select_midtable_"+billTable);
		selectQueryMap.put("value", sql);
		queries.add(selectQueryMap);
		
		String updateQuery = (String)fieldMap.get("updateSql");
		// 如果用户在表字段映射节点没有配置更新SQL，则从数据库中读取数据
		if(!sqlMain .toUpperCase().trim().startsWith("SELECT") && sqlMain.trim().split(" ").length == 1){
			if(updateQuery == null || updateQuery.trim().equals("")){
				// Default success update, used only when sqlMain is a bare table name and no
				// updateSql was given: it sets the flag to 1 for the row whose bokedeeid is in the
				// payload map.
				updateQuery = "update " + sqlMain + " set bokedeeflag = 1 where bokedeeid = #[map-payload:bokedeeid]";
			}
		}

		String updateQueryId = null;	
		if(updateQuery != null && !updateQuery.trim().equals("")){
			// Starts from a copy of the select entry; id, key and value are all overwritten.
			Map updateQueryMap = new HashMap(selectQueryMap);
			updateQueryId =(String) idGenerate.generate();
			updateQueryMap.put("id", updateQueryId);
			updateQueryMap.put("key","update_midtable_"+billTable);
			updateQueryMap.put("value", updateQuery);
			queries.add(updateQueryMap);
		}

		String errorUpdateQuery = (String)fieldMap.get("errorUpdateSql");
		// 如果用户在表字段映射节点没有配置更新SQL，则从数据库中读取数据
		if(!sqlMain .toUpperCase().trim().startsWith("SELECT") && sqlMain.trim().split(" ").length == 1){
			if(errorUpdateQuery == null || errorUpdateQuery.trim().equals("")){
				// Default error update sets the flag to 20 and stores the payload's errormsg
				// entry, which the exception flow's Groovy script puts into each row.
				errorUpdateQuery = "update " + sqlMain + " set bokedeeflag = 20,bokedeeerrormsg=#[map-payload:errormsg?]  where bokedeeid = #[map-payload:bokedeeid]";
			}
		}

		String errorUpdateQueryId = null;	
		// With no usable error SQL the id stays null, and generateProcessFlowMp then builds no
		// exception steps.
		if(errorUpdateQuery != null && !errorUpdateQuery.trim().equals("")){
			Map updateQueryMap = new HashMap(selectQueryMap);
			errorUpdateQueryId =(String) idGenerate.generate();
			updateQueryMap.put("id", errorUpdateQueryId);
			updateQueryMap.put("key","error_update_midtable_"+billTable);
			updateQueryMap.put("value", errorUpdateQuery);
			queries.add(updateQueryMap);
		}
		// The queries are stored on the connector as one JSON string.
		connectorMap.put("queries", JSONUtil.toJson(queries));
		Map result = deployDataAccess.saveOrUpdatePublicDeploy(connectorMap);
		if(result != null && !result.isEmpty()){
			// These ids are read later: connectorID and selectSqlID by table2Yigo2Mp, updateSqlID
			// and errorUpdateQueryId by generateProcessFlowMp; null ids are stored as null and
			// checked there.
			fieldMap.put("connectorID", result.get("id"));
			fieldMap.put("updateSqlID", updateQueryId);
			fieldMap.put("selectSqlID", selectQueryId);
			fieldMap.put("errorUpdateQueryId", errorUpdateQueryId);
			return true;
		}
		// On a failed save fieldMap gets no ids, so the later flow has no connector to use.
		return false;
	    
	}
	
	/**
	 * 创建接口及服务资源
	 * @param fieldMap
	 * @param serviceName
	 * @param desc 
	 */
	public void table2Yigo2InterService(Map fieldMap,String serviceName, String desc){
		//创建接口
		interfaceMap = createInterfaceSource(serviceName,desc,fieldMap.get("autoRun").toString());
		//创建服务
		Object recordMpLog = fieldMap.get("recordMpLog");
		// These suffixes must match the names table2Yigo2Mp derives from the same serviceName.
		String loopServiceName = serviceName+"_loop";//循环服务
		String processServiceName = serviceName+"_process";//业务处理服务
		Map loopServicesMap = createServiceSource(loopServiceName,recordMpLog,desc);
		// Each call appends two more entries, and their id is empty; table2Yigo2Mp takes its
		// service list as a parameter and reads each entry's id.
		serviceList.add(loopServicesMap);
		Map processServicesMap = createServiceSource(processServiceName,recordMpLog,desc);
		serviceList.add(processServicesMap);
	}
	
	/**
	 * Must run after createJDBCConnector, because it reads connectorID and selectSqlID from
	 * fieldMap; it returns the loop and process step maps keyed by their service names.
	 */
	public Map table2Yigo2Mp(Map fieldMap, String serviceName, String desc, String interfaceId,List serviceList) throws Exception{
		String loopServiceName = serviceName+"_loop";//循环服务
		String processServiceName = serviceName+"_process";//业务处理服务
		String processServiceId = null;

		// The last entry whose text matches wins; with no match processServiceId stays null.
		for (int i = 0; i < serviceList.size(); i++) {
			if(((Map)serviceList.get(i)).get("text").equals(processServiceName)){
				processServiceId = (String)((Map)serviceList.get(i)).get("id");
			}
		}

		String dataSourceId = (String)fieldMap.get("dataSourceId");
		String midDataSourceId = (String)fieldMap.get("midDataSourceId");
		String statusCanUpdate = (String)fieldMap.get("statusCanUpdate");
		String connectorId = (String)fieldMap.get("connectorID");//jdbc连接器id
		String selectSqlID = (String)fieldMap.get("selectSqlID");//select ds id
		Object pollingFrequency = fieldMap.get("pollingFrequency");

		String yigoUrl = (String)fieldMap.get("yigoUrl");//路径
		String yigoKey = (String)fieldMap.get("yigoKey");//数据文档类型(非单据key)

		String tableNames = (String)fieldMap.get("billTable");
		// billTable and billDbTable are parallel comma lists; only the first physical name, the
		// header's, is used further on.
		String[] tableNamess = tableNames.split(",");

		String trueTableNames = (String)fieldMap.get("billDbTable");
		String[] trueTableNamess = trueTableNames.split(",");

		// The whole name array is stored under "tableNames" next to the per-table entries that
		// handleBillFields adds.
		notAllowblankFileds.put("tableNames", tableNamess);
		needMappingFields.put("tableNames", Arrays.asList(tableNamess));

		if(tableNamess != null && tableNamess.length>0){
			for (String tableName : tableNamess) {
				List tableStore = (List)fieldMap.get(tableName+"_store");
				// A table counts as the header when its name equals the first one ignoring case,
				// so a repeated header name is handled as a header again.
				if(tableName.equalsIgnoreCase(tableNamess[0])){
					handleBillFields(tableName,tableStore,true);
				} else {
					handleBillFields(tableName,tableStore,false);
				}
			}
		}
		// The metadata maps are filled above, before the process flow that reads them is built.
		Map mpLoopMap = generateLoopFlowMp(fieldMap,loopServiceName, tableNamess,midDataSourceId,connectorId,selectSqlID,pollingFrequency,interfaceId,processServiceId);
		Map mpProcessMap = generateProcessFlowMp(fieldMap,processServiceName, tableNamess, yigoKey, yigoUrl, statusCanUpdate, midDataSourceId, dataSourceId,trueTableNamess);
		Map mpServiceMap = new HashMap();
		mpServiceMap.put(loopServiceName, mpLoopMap);
		mpServiceMap.put(processServiceName, mpProcessMap);
		return mpServiceMap;
	}

	/**
	 * 循环服务业务MP配置
	 * @param fieldMap 
	 * @param serviceName
	 * @param tableNames
	 * @param midDataSourceId 
	 * @param connectorId 
	 * @param queryKey 
	 * @param pollingFrequencyObj
	 * @param interfaceId
	 * @param processServiceId
	 * @return
	 */
	private Map generateLoopFlowMp(Map fieldMap,String serviceName, String[] tableNames,String midDataSourceId,String connectorId,String queryKey,Object pollingFrequencyObj,String interfaceId,String processServiceId){
		// Loop service: JDBC polling inbound, one lookup per detail table, then dispatch to the
		// process service.
		Map mpMap = new HashMap();
		
		String headerTableName = tableNames[0];
		
		AbstractMpFactory smpf = new SimpleMpFactory(businessDataProcess,coreDataAccess);
		List mps = new ArrayList();
		Map map = null;
		// The frequency is given in seconds and multiplied by 1000 below: "5" gives 5000 ms, blank
		// or null gives 100000 ms, and a non-numeric value throws NumberFormatException.
		int pollingFrequency = 100;
		if(pollingFrequencyObj == null || "".equals(pollingFrequencyObj)){
			pollingFrequency = 100;
		}else{
			pollingFrequency = Integer.valueOf(String.valueOf(pollingFrequencyObj));
		}
		
		map = smpf.createJdbcInbound(serviceName, "inbound", "Jdbc", connectorId, queryKey, new Long(pollingFrequency*1000), "false");
		mps.add(map);

		// Index 0 is the header, so only detail tables get a lookup here.
		for (int i = 1; i < tableNames.length; i++) {
			String selectQuery = (String)fieldMap.get(tableNames[i]+"_sql");
			// 如果用户在表字段映射节点没有配置查询SQL，则从数据库中读取数据
			if(!selectQuery.toUpperCase().trim().startsWith("SELECT") && selectQuery.trim().split(" ").length == 1){
				// A bare table name becomes a select of the detail rows whose bokedeeid equals the
				// header row's, e.g. "select * from mid_line where bokedeeid =
				// #[map-payload:bokedeeid]".
				selectQuery = "select * from "+selectQuery+" where bokedeeid = #[map-payload:bokedeeid]";
			}
			// The detail rows are looked up in the intermediate data source and stored under a
			// field named after the detail table.
			map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer"
					, headerTableName,selectQuery,midDataSourceId,tableNames[i],tableNames[i],"false");
			mps.add(map);
		}

		//转换结果发往业务处理流程
		map = smpf.createDispatchVMWithSimpleSelect(serviceName, "transformer_au", "DispatchVMTransformer", interfaceId, processServiceId, "false");
		// The dispatch step is added last, after every detail lookup.
		mps.add(map);
		mpMap.put("normal", mps);		
		return mpMap;
	}
	
	/**
	 * 服务转换MP配置
	 * @param fieldMap 
	 * @param serviceName
	 * @param tableNames
	 * @param yigoKey
	 * @param yigoUrl
	 * @param statusCanUpdate
	 * @param midDataSourceId
	 * @param dataSourceId
	 * @param trueTableNames 
	 */
	private Map generateProcessFlowMp(Map fieldMap,String serviceName, String[] tableNames,String yigoKey,String yigoUrl,String statusCanUpdate,String midDataSourceId,String dataSourceId, String[] trueTableNames) throws Exception{
		// Process service: VM inbound, payload save, header and detail fix fields and dictionary
		// lookups, optional mapping and status check, optional JDBC update, key normalization,
		// blank check and the yigo outbound, plus an exception list.
		Map mpMap = new HashMap();		
		String headerTableName = tableNames[0];
		String trueHeaderTableName = trueTableNames[0];	
		// Comma-joined detail names, e.g. ["h","d1","d2"] gives "d1,d2"; it stays empty when there
		// is only the header.
		String subTableName = "";
		for (int i = 1; i < tableNames.length; i++) {
			if(subTableName.equals("")){
				subTableName = subTableName+tableNames[i];
			}else{
				subTableName = subTableName+","+tableNames[i];
			}
		}
		AbstractMpFactory smpf = new SimpleMpFactory(businessDataProcess,coreDataAccess);
		List mps = new ArrayList();
		Map map = null;

		map = smpf.createVMInbound(serviceName, "inbound", "VM", serviceName, "false");
		mps.add(map);

		// Saves the incoming payload as the inbound property "bokedee_store_payload_content" so
		// later scripts in both the normal and exception lists can return it.
		String sscriptContent = " message.setInboundProperty(\"bokedee_store_payload_content\", payload); \n return payload;";
		map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", sscriptContent,
				"保存当前payload内容到InboundProperty中", "false");
		mps.add(map);

		// Only the header gets subTableName, so formKey and auto-delete-unknown-detail appear only
		// when detail tables exist.
		List fixFields = fixFieldsParams(headerTableName,yigoKey,primaryKeys,subTableName);
		map = smpf.createFixFieldMp(serviceName, "transformer_au", "FixFieldsAddTransformerForYigo2", headerTableName, fixFields, "false");
		mps.add(map);
		
		// Dictionary lookups for header fields query dataSourceId, not the intermediate source.
		List<Map> dicFieldList = dicFileds.get(headerTableName);
		if(dicFieldList != null && !dicFieldList.isEmpty()){
			for (int i = 0; i < dicFieldList.size(); i++) {
				Map dicFieldMap = dicFieldList.get(i);
				String fieldKey = (String)dicFieldMap.get("fieldKey");
				String selectQuery = (String)dicFieldMap.get("selectQuery");
				map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer"
						, headerTableName,selectQuery,dataSourceId,fieldKey,"false");
				mps.add(map);
			}
		}
		
		for (int i = 1; i < tableNames.length; i++) {
			fixFields = fixFieldsParams(tableNames[i],yigoKey,primaryKeys,null);
			// Detail steps address the detail under its header as "header/detail".
			map = smpf.createFixFieldMp(serviceName, "transformer_au", "FixFieldsAddTransformerForYigo2", headerTableName+"/"+tableNames[i], fixFields, "false");
			mps.add(map);
			
			List<Map> subDicFieldList = dicFileds.get(tableNames[i]);
			if(subDicFieldList != null && !subDicFieldList.isEmpty()){
				for (int j = 0; j < subDicFieldList.size(); j++) {
					Map dicFieldMap = subDicFieldList.get(j);
					String fieldKey = (String)dicFieldMap.get("fieldKey");
					String selectQuery = (String)dicFieldMap.get("selectQuery");
					map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer"
							, headerTableName+"/"+tableNames[i], selectQuery,dataSourceId,fieldKey,"false");
					mps.add(map);
				}
			}
		}
		
		// The "tableNames" entry is always present, so a size above 1 means at least one table has
		// renamed fields.
		if(needMappingFields != null && needMappingFields.size()>1){
			map = smpf.createFieldMapping(serviceName, "transformer_unau", "FieldMappingTransformer", ObjectEncodingHelper.toXStream((Serializable)needMappingFields), "false");
			mps.add(map);
		}
				
		//如果需要按字段判断数据是否可编辑，则通过transformer加以判断
		if(statusCanUpdate != null && !"".equals(statusCanUpdate.trim())){
			List headerPri = primaryKeys.get(headerTableName);
			if(headerPri != null && !headerPri.isEmpty()){
				//拼写查询某单据是否可以编辑的物理表查询sql
				String whereSql ="";
				for (int i = 0; i < headerPri.size(); i++) {
					String field = (String)headerPri.get(i);
					if(whereSql.equals("")){
						// Keys [code, org] give "code=#[map-payload:code?]  and
						// org=#[map-payload:org?] ".
						whereSql = whereSql+ field+"=#[map-payload:"+field+"?] ";
					}else{
						whereSql = whereSql+" and "+field+"=#[map-payload:"+field+"?] ";
					}
				}
					
				String selectStatusSQL = coreDataAccess.findSimpleDeployProp().getProperty("selectBillStatus");
				// Fills placeholders {0}, {1} and {2} of the selectBillStatus template with the
				// property name, the physical header table and the where clause.
				String selectStatus = MessageFormat.format(selectStatusSQL, "bokedee_xml2yigo_currentstatus",trueHeaderTableName,whereSql);	
					
				// The status lookup runs against dataSourceId rather than midDataSourceId.
				map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer",
						headerTableName, selectStatus, dataSourceId, "status","false");
				mps.add(map);
					
				// The check gets the allowed status setting and the header primary keys serialized
				// with XStream.
				map = smpf.createCheckCanUpdateStatus(serviceName, "transformer_au",
						"CheckCanUpdateStatusTransformer", statusCanUpdate, ObjectEncodingHelper.toXStream((Serializable)headerPri),"false");
				mps.add(map);
	
			}
		}
		
		//连接器id,sql id
		Object connectorId = fieldMap.get("connectorID");
		// Update SQL id saved by createJDBCConnector.
		Object updateSqlID = fieldMap.get("updateSqlID");
		
		// The intermediate-table update is added only when both ids exist, and it comes before the
		// yigo outbound under BEGIN_OR_JOIN; the script after it returns the payload saved at the
		// start.
		if(connectorId != null && updateSqlID != null){
			map = smpf.createJDBCOutbound(serviceName, "outbound","Jdbc",(String)connectorId,(String)updateSqlID,"BEGIN_OR_JOIN","更新数据库表数据","false");
			mps.add(map);

			String scriptContent = " Object payloadObj = message.getInboundProperty(\"bokedee_store_payload_content\"); \n return payloadObj ;";
			map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", scriptContent,
					"获取报文内容", "false");
			mps.add(map);

		}

		// 将Map的所有key全部转为小写
		map = smpf.createIgnoreCaseListOfMap(serviceName, "transformer_au", "IgnoreCaseListOfMap", "true", "false");
		mps.add(map);
		
		// Applied after keys are lower-cased, using the pairs built in handleBillFields.
		map = smpf.createMapkeyMapping(serviceName, "transformer_au", "MapKeyMapping", mapKeyMappingList, "false");
		mps.add(map);

		// The XStream form of notAllowblankFileds, including its "tableNames" entry, configures
		// the blank check.
		map = smpf.createCheckFieldEmpty(serviceName, "transformer_unau", "CheckFieldEmptyForYigo2Transformer"
				, ObjectEncodingHelper.toXStream((Serializable)notAllowblankFileds), "false");
		mps.add(map);
		
		// The yigo outbound is the last normal step.
		map = smpf.createYigo2OutboundMp(serviceName, "outbound","YIGO2.0",yigoUrl,"false");
		mps.add(map);

		mpMap.put("normal", mps);


		// The "exception" entry is always set, empty when no error SQL id exists.
		List expMaps = new ArrayList();
		if(fieldMap.get("errorUpdateQueryId") != null ){
			// the error text (ErrorHandle's bokedee_error_info) goes to each row as errormsg, which the error SQL reads
			String scriptContent = " Object payloadObj = message.getInboundProperty(\"bokedee_store_payload_content\"); \n payloadObj.each { it.put(\"errormsg\", message.getInboundProperty(\"bokedee_error_info\")) }; \n return payloadObj ;";
			map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", scriptContent,
					"异常流程获取报文内容", "false");
			expMaps.add(map);

			// Uses the connector id from fieldMap with no transaction setting.
			map = smpf.createJDBCOutbound(serviceName, "outbound","Jdbc",(String)connectorId,(String)fieldMap.get("errorUpdateQueryId"),null,"异常更新数据库表数据","false");
			expMaps.add(map);
		}

		mpMap.put("exception", expMaps);
		return mpMap;
	}
	
	/**
	 * 组装normal字段参数
	 * @param tableName
	 * @param yigoKey
	 * @param primaryKeyMap
	 * @param subTableNames 
	 * @return
	 */
	private List fixFieldsParams(String tableName,String yigoKey,Map<String,List> primaryKeyMap,String subTableNames){
		// Builds the fixed parameters for one table: thing-name always, formKey and auto-delete
		// only for a header with details, op-plan, and id-fields when primary keys exist.
		List primaryKey = primaryKeyMap.get(tableName);
		List fixFields = new ArrayList();
		Map fixField = new HashMap();
		fixField.put("key", "mule.adapter.thing-name");
		fixField.put("value", yigoKey);
		fixFields.add(fixField);

		fixField = new HashMap();
		if(subTableNames != null && !"".equals(subTableNames)){
			fixField.put("key", "mule.adapter.formKey");
			fixField.put("value", yigoKey);
			fixFields.add(fixField);
		}
		
		fixField = new HashMap();
		fixField.put("key", "mule.adapter.op-plan");
		// Tables with primary keys get "insert-or-update", all others "insert".
		if(primaryKey != null && !primaryKey.isEmpty()){
			fixField.put("value", "insert-or-update");
		}else{
			fixField.put("value", "insert");
		}
		fixFields.add(fixField);
		
		fixField = new HashMap();
		if(primaryKey != null && !primaryKey.isEmpty()){//当设置了主键字段时，添加parm element，反之则不添加
			fixField.put("key", "mule.adapter.id-fields");
			String idFields="";
			// Keys [code, org] give "code,org".
			for (int j = 0; j < primaryKey.size(); j++) {
				if(idFields.equals("")){
					idFields += primaryKey.get(j);
				}else{
					idFields +=","+primaryKey.get(j);
				}
			}
			fixField.put("value", idFields);
			fixFields.add(fixField);
		}

		fixField = new HashMap();
		if(subTableNames != null && !"".equals(subTableNames)){//当表头存在明细时，添加自动删除节点
			fixField.put("key", "mule.adapter.auto-delete-unknown-detail");
			fixField.put("value", subTableNames);
			fixFields.add(fixField);
		}

		return fixFields;
	}
	
	/**
	 * handle表字段
	 * @param tableName
	 * @param tableStore
	 * @param isMainTable
	 */
	private void handleBillFields(String tableName,List tableStore,boolean isMainTable){
		// Local references to this table's existing lists; a null list is created below and put
		// back into its map.
		Object mainNotBlankFieldsList = notAllowblankFileds.get(tableName);
		List dicFieldsList = dicFileds.get(tableName);
		List primaryKeyList = primaryKeys.get(tableName);
		List<Map> mappingFields = needMappingFields.get(tableName);

		// A detail table maps its lower-cased name to its own name.
		if(!isMainTable){
			mapKeyMappingList.add(SdUtils.mapKeyMappingGe(tableName.toLowerCase(), tableName, "1"));
		}

		for (int i = 0; i < tableStore.size(); i++) {
			Map fieldMap = (Map)tableStore.get(i);
			String fieldKey = (String) fieldMap.get("key");
			String fieldMidKey = (String) fieldMap.get("midKey");
			Object allowblank = fieldMap.get("allowBlank");
			Object primarykey = fieldMap.get("primaryKey");
			Object itemTable = fieldMap.get("dicTable");
			Object fieldType = fieldMap.get("fieldType");
			Object caption = fieldMap.get("caption");
			String onekey = "";

			// Dictionary fields use key, all others midKey, lower-cased: midKey "CUST_NAME" gives
			// "cust_name".
			if(itemTable != null && !"".equals(itemTable)){
				onekey = fieldMap.get("key").toString().toLowerCase();
			} else {
				onekey = fieldMap.get("midKey").toString().toLowerCase();
			}

			// Header fields map bare names; detail fields are prefixed with "table.".
			if(isMainTable){
				mapKeyMappingList.add(SdUtils.mapKeyMappingGe(onekey, fieldMap.get("key").toString(), "1"));
			} else {
				mapKeyMappingList.add(SdUtils.mapKeyMappingGe(tableName+"."+onekey, tableName+"."+fieldMap.get("key"), "1"));
			}

			//判断字段是否允许为空，如果不允许，则需要transformer处理判断
			if ((allowblank != null && !allowblank.equals("") && Boolean.valueOf((String) allowblank))
					|| (primarykey != null && !primarykey.equals("") && Boolean.valueOf((String) primarykey))) {
				// Entered when allowBlank or primaryKey parses as true; a field flagged both ways
				// is added once.
				if(mainNotBlankFieldsList == null){
					mainNotBlankFieldsList = new ArrayList();
				}
				Map map = new HashMap();
				map.put("fieldKey", fieldKey);
				map.put("primaryKey", primarykey);
				map.put("fieldType", fieldType);
				map.put("caption", caption);
				((List)mainNotBlankFieldsList).add(map);
				notAllowblankFileds.put(tableName, mainNotBlankFieldsList);
			}
			
			//判断字段是否是字典关联字段，如果是，存储字段对应的字典表名以便使用transform关联字典表根据文本获取字典id
			if(itemTable != null && !"".equals(itemTable)){
				if(dicFieldsList == null){
					dicFieldsList = new ArrayList();
				}
				Map dicField = new HashMap();
				dicField.put("fieldKey", fieldKey);
				dicField.put("itemTable", itemTable);
				//如果是单据字段设置的是dicTable显示的是sql语句，用sql语句作为查询条件，否则按照默认规则生成
				if (((String)itemTable).trim().toUpperCase().startsWith("SELECT")) {
					// A dicTable starting with SELECT is used as the lookup query itself.
					dicField.put("selectQuery", itemTable);
				} else {
				// Otherwise fieldKey, dicTable and midKey fill placeholders {0}, {1} and {2} of
				// the selectDictionaryQuery_yigo2 template.
				String query = coreDataAccess.findSimpleDeployProp().getProperty("selectDictionaryQuery_yigo2");
				String rquery = MessageFormat.format(query,fieldKey,itemTable,fieldMidKey);
				dicField.put("selectQuery", rquery);
				}
				dicFieldsList.add(dicField);
				dicFileds.put(tableName,dicFieldsList);
			}
			
			//判断字段是否是单据主键
			if(primarykey != null && !primarykey.equals("") && Boolean.valueOf((String) primarykey)){
				// Keys keep the order of tableStore, which sets the order in id-fields and in the
				// status where clause.
				if(primaryKeyList == null){
					primaryKeyList = new ArrayList();
				}
				primaryKeyList.add(fieldKey);
				primaryKeys.put(tableName,primaryKeyList);
			}
			
			//得到单据表头或明细字段与yigo映射关系,用于mule中的数据转换
			if(!fieldKey.trim().equalsIgnoreCase(fieldMidKey.trim()) && (fieldType != null &&
					!"itemid".equalsIgnoreCase(fieldType.toString().trim()))){
				
				// Added when key and midKey differ ignoring case and spaces and fieldType is set
				// and is not "itemid"; the whole field map is copied.
				if(mappingFields == null){
					mappingFields = new ArrayList();
				}
				Map map = new HashMap(fieldMap);
				mappingFields.add(map);
				needMappingFields.put(tableName,mappingFields);
			}
		}
	}
	
	/**
	 * 创建接口资源参数
	 * @param interfaceName
	 * @param desc 
	 * @param autoRun 
	 * @return
	 */
	public Map createInterfaceSource(String interfaceName, String desc, String autoRun){
		// Local map, assigned to the interfaceMap field by table2Yigo2InterService.
		Map interfaceMap = new HashMap();
		interfaceMap.put("text", interfaceName);
		interfaceMap.put("startIndex", "");
		interfaceMap.put("autoRun", autoRun);
		interfaceMap.put("description", desc);
		// Fixed response time of 600000 given as a string.
		interfaceMap.put("responseTime", "600000");

		return interfaceMap;
	}
	
	/**
	 * 创建服务资源参数
	 * @param serviceName
	 * @param recordMpLog 
	 * @param desc 
	 * @return
	 */
	public Map createServiceSource(String serviceName, Object recordMpLog, String desc){
		Map servicesMap = new HashMap();
		servicesMap.put("text", serviceName);
		// A null log setting is stored as an empty string.
		if(recordMpLog == null){
			servicesMap.put("recordMpLog", "");
		}else{
			servicesMap.put("recordMpLog", (String)recordMpLog);
		}
		servicesMap.put("description", desc);
		// The id is left empty here.
		servicesMap.put("id", "");
		servicesMap.put("parentId", "");
		servicesMap.put("fromYuDeploy", serviceName);
		servicesMap.put("enable", "true");
		servicesMap.put("fileImport", "false");
		
		return servicesMap;
	}

	/**
	 * @return the interfaceMap
	 */
	public Map<String, String> getInterfaceMap() {
		// Returns the live field, not a copy.
		return interfaceMap;
	}

	/**
	 * @param interfaceMap the interfaceMap to set
	 */
	public void setInterfaceMap(Map<String, String> interfaceMap) {
		this.interfaceMap = interfaceMap;
	}

	/**
	 * @return the serviceList
	 */
	public List<Map> getServiceList() {
		// Returns the live list, so the caller sees later appends.
		return serviceList;
	}

}
