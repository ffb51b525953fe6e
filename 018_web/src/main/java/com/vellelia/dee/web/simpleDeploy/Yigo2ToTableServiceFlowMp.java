/*
 * Builds the deployment description for a service that copies bill records from a Yigo database
 * into one or more middle tables. yigo2TableServiceMp is the entry point. It records the interface
 * and service entries, then calls initSql to derive one select and insert pair per middle table
 * into allSqls. It next calls createJDBCConnector, which saves a source connector and a
 * middle-table connector and writes their generated ids back into fieldMap. Finally generateFlowMp
 * assembles the processing steps from all of this. The helpers share state through instance fields
 * and fieldMap keys, so they only work in that order, and a second call on one instance also sees
 * the first call's entries.
 */
package com.vellelia.dee.web.simpleDeploy;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.mpFactory.AbstractMpFactory;
import com.vellelia.dee.web.simpleDeploy.mpFactory.SimpleMpFactory;
import com.vellelia.dee.web.util.ProcessCheck;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class Yigo2ToTableServiceFlowMp{

	/**
	 * Interface-level settings, read back through getInterfaceMap after yigo2TableServiceMp has
	 * filled them.
	 */
	private Map<String, String> interfaceMap = new HashMap<String,String>();
	/**
	 * Each yigo2TableServiceMp call appends two entries here: the named service and its "_process"
	 * companion.
	 */
	private List<Map> serviceList = new ArrayList<Map>();
	/**
	 * Maps a bill table name to the database column of its field whose key is OID. The first such
	 * field wins, and entries persist across middle tables and calls. initSql uses them to pick
	 * join columns.
	 */
	private Map<String,String> OID = new HashMap<String,String>();
	/**
	 * Starts true and is only ever set to false, when the Yigo and middle data source ids differ.
	 * generateFlowMp passes its negation to every JDBC outbound.
	 */
	private boolean isSameDs = true;//是否Yigo与Mid用同一条DS

	/**
	 * Prefix of the insert query ids. createJDBCConnector and generateFlowMp both build
	 * "<sufText>_insertsql_<i>", so the ids only match if this is set before either runs.
	 */
	private String sufText="";

	private  BusinessDataProcess businessDataProcess;

	private ICoreDataAccess coreDataAccess;

	private IDeployDataAccess deployDataAccess;

	/**
	 * One map per middle table, in midTable order, with keys tablepath, selectsql, insertsql and
	 * codesqls. The list index i is the suffix of the matching insert query id.
	 */
	private List<Map> allSqls = new ArrayList<>();


	public Yigo2ToTableServiceFlowMp(BusinessDataProcess businessDataProcess,
			ICoreDataAccess coreDataAccess,
			IDeployDataAccess deployDataAccess) {
		super();
		this.businessDataProcess = businessDataProcess;
		this.coreDataAccess = coreDataAccess;
		this.deployDataAccess = deployDataAccess;
	}

	/**
	 * 创建Mp JDBC连接器
	 * @param fieldMap 数据源id，sql
	 * @param serviceName 服务的名称
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public boolean createJDBCConnector(Map fieldMap, String serviceName) {
		
		// Generates the ids of the select, update and error-update queries; insert query ids are
		// built from sufText instead.
		IIdentifierGenerator idGenerate = new UUIDHexGenerator();
		Map connectorMap = null;
		Map midConnectorMap = null;
		
		String inboundType = (String) fieldMap.get("inboundType");

		String dataSourceId = (String)fieldMap.get("dataSourceId");
		String midDataSourceId = (String)fieldMap.get("midDataSourceId");
		// Existing public connectors are looked up by their text, so redeploying the same service
		// name updates the stored connector instead of adding another one.
		List<Map> list = deployDataAccess.findAllPublicDeployList("Connector.json");
		String connectText = serviceName + "_yigo2ToTable_jdbc";
		out: for (Map map : list) {
			String name = (String) map.get("text");
			if (connectText.equals(name)) {
				connectorMap = map;
				break out; 
			}
		}
		if (connectorMap == null) {
			connectorMap = new HashMap();
			connectorMap.put("text", connectText);
			connectorMap.put("description", "");
			connectorMap.put("bigType", "Connector.json");
			connectorMap.put("smallType", "Jdbc");
			connectorMap.put("transactionPerMessage", "false");
		}
		// The data source is reassigned even on a found connector, so a changed dataSourceId takes
		// effect.
		connectorMap.put("dataSourceRef", dataSourceId);
		
		connectText = serviceName + "_mid_yigo2ToTable_jdbc";
		out: for (Map map : list) {
			String name = (String) map.get("text");
			if (connectText.equals(name)) {
				midConnectorMap = map;
				break out; 
			}
		}
		if (midConnectorMap == null) {
			midConnectorMap = new HashMap();
			midConnectorMap.put("text", connectText);
			midConnectorMap.put("description", "");
			midConnectorMap.put("bigType", "Connector.json");
			midConnectorMap.put("smallType", "Jdbc");
			midConnectorMap.put("transactionPerMessage", "false");
		}
		midConnectorMap.put("dataSourceRef", midDataSourceId);

		
		
		List<Map> queries = new ArrayList<>();
		Map selectQueryMap = new HashMap();
		String selectQueryId = (String) idGenerate.generate();
		String selectSql = (String) fieldMap.get("selectSql");
		// The select query is stored only for JDBC polling. For Http inbound, generateFlowMp runs
		// selectSql through an ExecuteSQL step instead.
		if("Jdbc".equalsIgnoreCase(inboundType)) {
			selectQueryMap.put("id",selectQueryId);
			selectQueryMap.put("key","chaxunfuhetiaojiandedanjuid");//查询符合条件的单据
			selectQueryMap.put("value",selectSql);
			queries.add(selectQueryMap);
		}

		//更新成功
		String updatesql = (String) fieldMap.get("updateSql");
		String updateQueryId = null;
		// A null or blank updateSql leaves updateQueryId null, which later makes generateFlowMp
		// skip the success update steps.
		if(updatesql != null && !updatesql.trim().equals("")){
			// Copying selectQueryMap has no lasting effect because id, key and value are all
			// overwritten. When inbound is not Jdbc, the copy starts empty.
			Map updateQueryMap = new HashMap(selectQueryMap);
			updateQueryId = (String) idGenerate.generate();
			updateQueryMap.put("id",updateQueryId);
			updateQueryMap.put("key","update_chenggonggengxin_yigo_danjubiao");//更新成功更新Yigo表数据
			updateQueryMap.put("value",updatesql);
			queries.add(updateQueryMap);
		}
		//更新异常
		String errorUpdateSql = (String) fieldMap.get("errorUpdateSql");
		String errorUpdateQueryId = null;
		if(errorUpdateSql != null && !errorUpdateSql.trim().equals("")){
			Map updateQueryMap = new HashMap(selectQueryMap);
			errorUpdateQueryId = (String) idGenerate.generate();
			updateQueryMap.put("id",errorUpdateQueryId);
			updateQueryMap.put("key","error_shibaigengxin_yigo_danjubiao");//更新失败更新Yigo表数据
			updateQueryMap.put("value",errorUpdateSql);
			queries.add(updateQueryMap);
		}
		
		// The new query list, serialized as JSON text, replaces any queries a found connector
		// already had.
		connectorMap.put("queries",JSONUtil.toJson(queries));
		Map result = deployDataAccess.saveOrUpdatePublicDeploy(connectorMap);	
		// Ids are written back only on a non-empty save result. yigo2TableServiceMp reads them
		// from fieldMap, so on failure they stay absent or keep whatever values fieldMap already
		// held.
		if(result!=null && !result.isEmpty()) {
			fieldMap.put("connectorID", result.get("id"));
			fieldMap.put("updateSqlID",updateQueryId);
			fieldMap.put("selectSqlID",selectQueryId);
			fieldMap.put("errorUpdateQueryId",errorUpdateQueryId);
		}
		
		//写入中间表
		List<Map> queries2 = new ArrayList<>();
		// Example: with midTable "M1,M2" and serviceName S, the ids are S_insertsql_0 and
		// S_insertsql_1, the same ids generateFlowMp gives its outbound steps.
		for (int i = 0; i < allSqls.size(); i++) {
			Map InsertQueryMap = new HashMap();
			
			String insertQueryId =sufText +  "_insertsql_"+ i;

			String insertSql = (String) allSqls.get(i).get("insertsql");
			InsertQueryMap.put("id",insertQueryId);
			InsertQueryMap.put("key","insert_charudaozhongjianbiao"+allSqls.get(i).get("tablepath"));
			InsertQueryMap.put("value",insertSql);
			queries2.add(InsertQueryMap);
		}
		midConnectorMap.put("queries",JSONUtil.toJson(queries2));
		result = deployDataAccess.saveOrUpdatePublicDeploy(midConnectorMap);
		// The result reflects only the middle connector save; yigo2TableServiceMp ignores it.
		if(result!=null && !result.isEmpty()) {
			fieldMap.put("midConnectorID", result.get("id"));
			return true;
		}
		
		return false;
	}

	/**
	 * Yigo到中间表的服务流
	 * @param fieldMap
	 * @param serviceName
	 * @param desc
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map yigo2TableServiceMp(Map fieldMap, String serviceName, String desc) {

		// Set first, because createJDBCConnector and generateFlowMp build insert query ids from
		// it.
		sufText = serviceName;
		
		interfaceMap.put("text", serviceName);
		interfaceMap.put("startIndex", "");
		interfaceMap.put("autoRun", "false");
		interfaceMap.put("description", desc);
		interfaceMap.put("responseTime", "600000");
		
		Object recordMpLog = fieldMap.get("recordMpLog");
		// String concatenation turns a missing inboundType into the text "null". That text is
		// non-empty yet matches neither Http nor Jdbc in generateFlowMp.
		String inboundType = fieldMap.get("inboundType") + "";
		Map<String, String> servicesMap = new HashMap<String, String>();
		servicesMap.put("text", serviceName);
		if(recordMpLog == null) {
			servicesMap.put("recordMpLog", "");
		}else {
			servicesMap.put("recordMpLog", (String)recordMpLog);
		}
		servicesMap.put("description", desc);
		servicesMap.put("id", "");
		servicesMap.put("parentId", "");
		servicesMap.put("enable", "true");
		servicesMap.put("fileImport", "false");
		serviceList.add(servicesMap);
		
		// The process entry copies every setting of the main entry and differs only in its text.
		Map<String,String> servicesMapProcess = new HashMap<>(servicesMap);
		servicesMapProcess.put("text", serviceName + "_process");
		
		servicesMapProcess.put("enable", "true");
		servicesMapProcess.put("fileImport", "false");
		serviceList.add(servicesMapProcess);
		String dataSourceId = (String)fieldMap.get("dataSourceId");
		String midDataSourceId = (String)fieldMap.get("midDataSourceId");
		// dataSourceId must be present; a null here throws NullPointerException.
		if(!dataSourceId.equals(midDataSourceId)) {
			isSameDs = false;
		}
		
		// A missing or empty pollingFrequency defaults to 100, and non-numeric text throws
		// NumberFormatException.
		String pollingFrequencyObj = (String)fieldMap.get("pollingFrequency");
		int pollingFrequency = 100;
		if(pollingFrequencyObj == null || "".equals(pollingFrequencyObj)) {
			pollingFrequency = 100;
		}else {
			pollingFrequency = Integer.valueOf(String.valueOf(pollingFrequencyObj));
		}
		String path = (String) fieldMap.get("httppath");
		
		// Must run before createJDBCConnector, which reads allSqls and possibly the default
		// selectSql that initSql puts into fieldMap.
		initSql(fieldMap);

		createJDBCConnector(fieldMap, serviceName);
		// These ids were written into fieldMap by createJDBCConnector, so the caller's fieldMap
		// comes back changed.
		String connectorID = (String) fieldMap.get("connectorID");
		String selectSqlID = (String) fieldMap.get("selectSqlID");
		String updateSqlID = (String) fieldMap.get("updateSqlID");
		String errorUpdateQueryId = (String)fieldMap.get("errorUpdateQueryId");
		String midConnectorID = (String) fieldMap.get("midConnectorID");	
		String selectSql = (String) fieldMap.get("selectSql");
	
		Map mpMap = 
				generateFlowMp(serviceName, inboundType, dataSourceId, midDataSourceId, path,
						pollingFrequency, connectorID, selectSqlID, updateSqlID, errorUpdateQueryId, midConnectorID,
						recordMpLog == null ? "" : recordMpLog.toString(),
						selectSql
						);
		
		return mpMap;
		
	}

	/**
	 * 创建流程MP的服务
	 * @param serviceName
	 * @param inboundType
	 * @param dataSourceId
	 * @param midDataSourceId
	 * @param path
	 * @param pollingFrequency
	 * @param connectorID
	 * @param selectSqlID
	 * @param updateSqlID
	 * @param errorUpdateQueryId
	 * @param midConnectorID
	 * @param recordMpLog
	 * @param selectSql
	 * @return
	 */
	@SuppressWarnings("unchecked") 
	private Map generateFlowMp(String serviceName, String inboundType, 
			String dataSourceId, String midDataSourceId, String path,
			int pollingFrequency, String connectorID, String selectSqlID,
			String updateSqlID, String errorUpdateQueryId, String midConnectorID,
			String recordMpLog,
			String selectSql
		) {
		
		// mpServiceMap maps a service name to its step map. In that map, "normal" holds the
		// ordinary steps and "exception" the steps run on error.
		Map mpMap = new HashMap();
		Map mpServiceMap = new HashMap();

		AbstractMpFactory smpf = new SimpleMpFactory(businessDataProcess, coreDataAccess);
		
		List mps = new ArrayList();
		Map map = null;
		// With an empty inboundType, no inbound or dispatch step is built. All following steps
		// then belong to serviceName itself, with no VM inbound.
		if(inboundType!=null&&!inboundType.equals("")) {
			
			if("Http".equalsIgnoreCase(inboundType)) {
				// The check result is both the assertion condition and its message. A non-null
				// result stops the build with an IllegalArgumentException carrying that text.
				String crs = ProcessCheck.CheckRmiRequestChannel("", "{\"request_channel\":\""+path+"\"}", deployDataAccess);
				Assert.isNull(crs, crs);
				//Http接收器
				map = smpf.createHttpInbound(serviceName, "inbound", "Http", path, "false");
				mps.add(map);

				List<Map<String,String>> list = new ArrayList<Map<String,String>>();
				Map<String,String> selectSqlMap = new HashMap<>();
				selectSqlMap.put("value",selectSql);
				list.add(selectSqlMap);

				// For Http, the received request triggers selectSql on the Yigo data source.
				map = smpf.createExecuteSQLSimple(serviceName, "transformer_au", "ExecuteSQLSimpleTransformer",
						JSONUtil.toJson(list), dataSourceId, "1", "false", recordMpLog);
				mps.add(map);

			}else if("Jdbc".equalsIgnoreCase(inboundType)) {
				//Jdbc接收器
				map = smpf.createJdbcInbound(serviceName, "inbound", "Jdbc", connectorID,
						selectSqlID, new Long(pollingFrequency*1000), recordMpLog);
				mps.add(map);
			}
			//数据分发
			map = smpf.createDispatchVMWithSimpleSelect(serviceName, "transformer_au", "DispatchVMTransformer", "", "", recordMpLog);
			mps.add(map);
			
			
			mpMap.put("normal", mps);
			mpServiceMap.put(serviceName, mpMap);
			// Fresh containers, so the process service's steps don't land in the first service's
			// list.
			mpMap = new HashMap();
			mps = new ArrayList();
			
			/**
			 * 流程
			 */
			serviceName = serviceName+"_process";
			// The VM inbound listens on an endpoint named exactly like the process service.
			map = smpf.createVMInbound(serviceName, "inbound", "VM", serviceName, recordMpLog);
			mps.add(map);
		}

		/**
		 * 存储payload内容
		 */
		String sscriptContent = " message.setInboundProperty(\"bokedee_store_payload_content\", payload.get(0)); \n return payload.get(0);";
		// The first payload element is kept in an inbound property and returned as the payload, so
		// later steps can restore the same record.
		map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", sscriptContent,"保存当前payload内容到InboundProperty中", "false");
		mps.add(map);
		// Transaction start step, placed ahead of the outbounds that use BEGIN_OR_JOIN.
		map = smpf.createCommonMp(serviceName, "GGPZTransformer", "StartXaTxTransformer", recordMpLog);
		mps.add(map);
		
		for (int i = 0; i < allSqls.size(); i++) {
			Map sqlMap = allSqls.get(i);
			String tablepath = sqlMap.get("tablepath").toString(); 
			String selectsql = sqlMap.get("selectsql").toString(); 
			Map codesqls = (Map)sqlMap.get("codesqls");
			// From the second middle table on, the stored record is restored first. Each middle
			// table then starts from the same record rather than from the previous table's output.
			if(i != 0) {
				String scriptContent = " Object payloadObj = message.getInboundProperty(\"bokedee_store_payload_content\"); \n return payloadObj ;";
				map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", scriptContent,"获取报文内容" + i, "false");
				mps.add(map);
			}
			
			List<Map<String,String>> list = new ArrayList<Map<String,String>>();
			Map<String,String> selectSqlMap = new HashMap<>();
			selectSqlMap.put("value",selectsql);
			list.add(selectSqlMap);
			// Runs the table's generated select on the Yigo data source; its #[map-payload:oid]
			// placeholder is filled from the current payload.
			map = smpf.createExecuteSQLSimple(tablepath+"_"+serviceName, "transformer_au", "ExecuteSQLSimpleTransformer",
					JSONUtil.toJson(list), dataSourceId, "1", "false", recordMpLog);
			mps.add(map);
			
			// Adds one lookup step per dictionary field, named serviceName plus the field key,
			// running the SQL built in initSql.
			for (Object str : codesqls.keySet()) {
				//codekey
				String key = str.toString();
				map = smpf.createFieldValueLookUpMp(serviceName+key, "transformer_au",
						"FieldValueLookUpWithDsTransformer", tablepath,
						codesqls.get(key).toString(), dataSourceId, "", "", recordMpLog);
				mps.add(map);
			}	
			
			// Inserts through the middle connector, using the query id that createJDBCConnector
			// stored for index i.
			map = smpf.createJDBCOutbound(serviceName, "outbound", "Jdbc", midConnectorID,
					sufText + "_insertsql_"+ i, "BEGIN_OR_JOIN", "插入到数据库中间表_"+tablepath, recordMpLog,!isSameDs);
			mps.add(map);
			
		}

		// Runs only when an update query was saved, and restores the stored record before the
		// update on the Yigo connector.
		if(updateSqlID!=null&&!updateSqlID.equals("")) {
			
			String scriptContent = " Object payloadObj = message.getInboundProperty(\"bokedee_store_payload_content\"); \n return payloadObj ;";
			map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", scriptContent,"成功更新Yigo单据获取报文", "false");
			mps.add(map);

			map = smpf.createJDBCOutbound(serviceName, "outbound", "Jdbc", connectorID,
					updateSqlID, "BEGIN_OR_JOIN", "更新Yigo数据库表数据", recordMpLog,!isSameDs);
			mps.add(map);
		}

		
		mpMap.put("normal", mps);
		
		List expMaps = new ArrayList();
		// The exception list stays empty unless an error update query was saved. In that case it
		// restores the stored record and runs the error update with no transaction action.
		if(errorUpdateQueryId!=null&&!errorUpdateQueryId.equals("")) {

			String scriptContent = " Object payloadObj = message.getInboundProperty(\"bokedee_store_payload_content\"); \n return payloadObj ;";
			map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", scriptContent,"失败更新Yigo单据获取报文", "false");
			expMaps.add(map);
			map = smpf.createJDBCOutbound(serviceName, "outbound", "Jdbc", 
					connectorID, errorUpdateQueryId, "", "异常更新Yigo数据库表数据", recordMpLog,!isSameDs);
			expMaps.add(map);
		}
		mpMap.put("exception", expMaps);
		
		
		
		
		// Keyed by the process service name when an inbound was built, otherwise by the plain
		// service name.
		mpServiceMap.put(serviceName, mpMap);
		mpMap.put("normal", mps);
		return mpServiceMap;
	}

	
	/**
	 * 表与表之间的关系不一定是父子关系，而是连接关系，比如 表2 OID=表1的ID 
	 * 比如  书评表这张主，无书籍表的OID,但是有书籍的ID
	 * @param fieldMap
	 */
	private void initSql(Map fieldMap) {
		

		// Whatever tableType holds, the column compared in the where clause is OID. A null
		// tableType throws NullPointerException.
		String tableType = (String) fieldMap.get("tableType");
		if(tableType.equalsIgnoreCase("Bill")) {
			tableType = "OID";
		}else {
			tableType = "OID";
		}
		
		// midTable is a comma-separated list of middle table names, each a key into the
		// midTableData map.
		String[] midTables = fieldMap.get("midTable").toString().split(",");

		for (String midTableName : midTables) {
			
			Map billtableMap =(Map) ((Map)fieldMap.get("midTableData")).get(midTableName);
			// billTable and billDbTable are parallel comma lists. Entry i of billTable names a
			// field-config list inside billtableMap, and entry i of billDbTable names the database
			// table it reads from.
			String[] billTables = billtableMap.get("billTable").toString().split(",");
			String[] billDbTables = billtableMap.get("billDbTable").toString().split(",");
			//本次用来查询的SQL
			if(fieldMap.get("selectSql") == null) {
				fieldMap.put("selectSql", "select oid from "+billDbTables[0]);
			}
			
			Map codesqls = new HashMap();
			StringBuffer selectSql = new StringBuffer("select ");
			StringBuffer selectFrom = new StringBuffer(" from ");
			StringBuffer selectCondition = new StringBuffer(" on ");
			StringBuffer preInsertSql = new StringBuffer("insert into "+midTableName+"(");
			StringBuffer sufInsertSql = new StringBuffer(" values(");
			//一次where即可,但是用的是payload的map里的
			StringBuffer whereStr = new StringBuffer(" where ");
			
			for (int i = 0;i < billTables.length;i++) {
				
				// Tables are aliased table1, table2, and so on, in billTable order.
				String prefix = "table" + (i+1);
				List<Map> lmap = (List) billtableMap.get(billTables[i]);
				
				for (Map configMap : lmap) {
					//Mid中表对应的
					String midKey = (String) configMap.get("midKey");
					String dbColumnName = (String) configMap.get("dbColumnName");
					String key = (String) configMap.get("key");
					String dicTable = (String) configMap.get("dicTable");
					
					// Records the column of the first OID-keyed field seen for each bill table.
					// Later fields and later middle tables don't overwrite it.
					if(!OID.containsKey(billTables[i])) {
						if(key.equalsIgnoreCase("OID") ) {
							OID.put(billTables[i], dbColumnName);
						}
					}
					
					//数据字典表
					String selectdicTableSql = dicTable.trim();
					// dicTable must be non-null. An empty value means the field gets no dictionary
					// lookup.
					if(dicTable.length() != 0) {
						// Text starting with SELECT and containing a space is used as a full
						// query. Any other text is taken as a table name, e.g. key K and dicTable
						// D give "select code K from D where oid=#[map-payload:K?]".
						if(dicTable.toUpperCase().startsWith("SELECT") && (dicTable.split(" ").length != 1)) {
							codesqls.put(key, dicTable);	
						}else {
							selectdicTableSql = "select code "+key+" from " + dicTable +" where oid=#[map-payload:"+key+"?]";
							codesqls.put(key, selectdicTableSql);	
						}
					}
					
					// Each field adds one select column aliased by its key, one insert column
					// (midKey) and one placeholder reading that key from the payload map. These
					// three lists therefore stay aligned.
					selectSql.append(prefix + "." + dbColumnName + " " + key+",");
					preInsertSql.append(midKey+",");
					sufInsertSql.append("#[map-payload:"+key+"?]"+",");
				}
				String onStr = "";
				
				// The first table is filtered by the incoming oid; each later table is joined to
				// the one before it.
				if(i == 0) {
					whereStr.append(prefix+"."+tableType+"=#[map-payload:oid]");
				}else {
					String bId = "oid";
					String bId2 = "soid";
					// Join columns default to oid on the previous table and soid on this one. When
					// both tables have a recorded OID column, those are used instead, e.g.
					// recorded X and Y give " on table1.X=table2.Y".
					if(OID.containsKey(billTables[i-1]) && OID.containsKey(billTables[i])) {
						bId =  OID.get(billTables[i-1]);
						bId2 =  OID.get(billTables[i]);
					}
					onStr = " on table" + i + "." + bId + "=" + prefix + "." +  bId2;
				}
				// Every table, including the last, is followed by " left join ", which is trimmed
				// after the loop.
				selectFrom.append(billDbTables[i] +" "+ prefix + onStr + " left join ");
	
			}
			
			// Drops the trailing comma. For a middle table with no fields, it would instead cut
			// the last character of "select ".
			selectSql.delete(selectSql.length() -1, selectSql.length());
			// Removes 10 of the 11 characters of the final " left join ", leaving one space before
			// the where clause.
			selectFrom.delete(selectFrom.length() - 10, selectFrom.length());
			// " on " is exactly 4 characters, so selectCondition becomes empty and appending it
			// below adds nothing.
			selectCondition.delete(selectCondition.length() - 4, selectCondition.length());
			
			preInsertSql.delete(preInsertSql.length() - 1, preInsertSql.length());
			sufInsertSql.delete(sufInsertSql.length() - 1, sufInsertSql.length());
			sufInsertSql.append(")");
			preInsertSql.append(")");
			// Example: fields with midKeys M_A, M_B and keys a, b give "insert into MID(M_A,M_B)
			// values(#[map-payload:a?],#[map-payload:b?])".
			preInsertSql.append(sufInsertSql);
			
			selectFrom.append(selectCondition);
			selectSql.append(selectFrom);
			// Result shape: "select table1.c1 a,table2.c2 b from T1 table1 left join T2 table2 on
			// table1.oid=table2.soid  where table1.OID=#[map-payload:oid]".
			selectSql.append(whereStr);
		
			Map map = new HashMap<>();
			
			map.put("tablepath", midTableName);
			map.put("selectsql", selectSql.toString());
			map.put("insertsql", preInsertSql.toString());
			map.put("codesqls", codesqls);
			// Appended in midTable order, which fixes the insert query index that both other
			// methods use.
			allSqls.add(map);
		}
	}

	public Map<String, String> getInterfaceMap() {
		return interfaceMap;
	}

	/**
	 * Replaces the map that yigo2TableServiceMp writes into, so it must be called before that
	 * method for the entries to land here.
	 */
	public void setInterfaceMap(Map<String, String> interfaceMap) {
		this.interfaceMap = interfaceMap;
	}

	/**
	 * Returns the live list, so callers see and can change the stored entries.
	 */
	public List<Map> getServiceList() {
		return serviceList;
	}
}
