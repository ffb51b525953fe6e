/*
 * Turns a description of a main table and its child tables, sent by a form, into a deployable flow
 * that reads rows from a database and writes them out as XML. yigo2ToXmlServiceMp is the entry
 * point. It builds the main and child select statements from each table's field configs and saves
 * a JDBC connector that holds those queries. It then builds a FreeMarker template through
 * template() and calls generateFlowMp to assemble the ordered processor lists. The intermediate
 * results live in instance fields, so template and generateFlowMp rely on yigo2ToXmlServiceMp
 * having filled them first; getInterfaceMap and getServiceList expose what that call recorded.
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

/**
 * Yigo 2 Xml
 */
public class Yigo2ToXmlServiceFlowMp {
	
	/**
	 * Maps each logical table name to a map from field key to the lookup SQL for that field.
	 * yigo2ToXmlServiceMp fills it and generateFlowMp reads it.
	 */
	private Map dicTables = new HashMap();
	/**
	 * Interface settings filled by yigo2ToXmlServiceMp; autoRun defaults to "false" and may be
	 * overridden from fieldMap.
	 */
	private Map<String,String> interfaceMap = new HashMap<String, String>();
	/**
	 * Receives two entries per call: one for the base service and one for the matching _process
	 * service.
	 */
	private List<Map> serviceList = new ArrayList<Map>();
	//dicTables 存放一对一字典表
	
	public Yigo2ToXmlServiceFlowMp(BusinessDataProcess businessDataProcess,
			IDeployDataAccess deployDataAccess, ICoreDataAccess coreDataAccess) {
		this.businessDataProcess=businessDataProcess;
		this.coreDataAccess = coreDataAccess;
		this.deployDataAccess=deployDataAccess;
	}
	/**
	 * businessDataProcess and coreDataAccess are handed to the SimpleMpFactory in generateFlowMp;
	 * deployDataAccess stores connectors and checks inbound channels.
	 */
	private BusinessDataProcess businessDataProcess;
	private ICoreDataAccess coreDataAccess;
	private IDeployDataAccess deployDataAccess;
	/**
	 * Accumulates the field configs of every table, in table order.
	 */
	private List<Map> allConfig = new ArrayList<Map>();
	/**
	 * Holds the FreeMarker template text written by template(). It is never cleared, so each
	 * instance should serve a single conversion.
	 */
	private StringBuffer bf = new StringBuffer();
	/**
	 * Maps each logical table name to its list of field configs; template() reads the layout from
	 * it.
	 */
	private Map xmlMap = new HashMap();
	/**
	 * Parallel arrays split from billTable and billDbTable. Index 0 is the main table and higher
	 * indexes are child tables, with trueTableNamess[i] naming the database table for
	 * tableNamess[i].
	 */
	private String[] tableNamess = null;
	private String[] trueTableNamess = null;
	/**
	 * Copy of fieldMap taken after the select SQL and connector ids were added, so later steps can
	 * read vmpath, httppath, ftp settings, cdata and selectSqlN.
	 */
	private Map allFieldMap = new HashMap();
	
	//存放字段格式 （是否有序无所谓） <表名,<字段名,format值>>
	private Map formatFileds = new HashMap();
	
	//ID生成器
	private IIdentifierGenerator idGenerate = new UUIDHexGenerator();
	
	
	// 创建JDBC的Connector
	private boolean createJDBCConnector(Map fieldMap, String serviceName) {
		// Looks for a public connector whose text is <serviceName>_yigo2ToXml_jdbc and reuses it,
		// so redeploying a service updates one connector rather than adding another.
		Map connectorMap = null;
		String dataSourceId = (String) fieldMap.get("dataSourceId");
		List<Map> list = deployDataAccess.findAllPublicDeployList("Connector.json");
		String connectText = serviceName + "_yigo2ToXml_jdbc";
		for (Map map : list) {
			if (connectText.equals(map.get("text"))) {
				connectorMap = map;
				break;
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
		// The data source is overwritten even on a reused connector, so it always follows the
		// current form.
		connectorMap.put("dataSourceRef", dataSourceId);
		
		List<Map> queries = new ArrayList<Map>();

		Map selectQueryMap = new HashMap();
		String selectQueryId = (String) idGenerate.generate();
		// Reads the main select that yigo2ToXmlServiceMp stored in fieldMap just before this call.
		String selectSql = (String) fieldMap.get("selectSql");
		selectQueryMap.put("id", selectQueryId);
		selectQueryMap.put("key", "chaxunzhubiao_"+serviceName);
		selectQueryMap.put("value", selectSql);
		queries.add(selectQueryMap);
		
		String updateQuery = (String) fieldMap.get("updateSql");
		String updateQueryId = null;
		// An update query is added only when updateSql is non-blank; otherwise updateQueryId stays
		// null and generateFlowMp skips the update steps.
		if (updateQuery != null && !updateQuery.trim().equals("")) {
			// Copying the select entry gives the same key set; all three values are then replaced.
			Map updateQueryMap = new HashMap(selectQueryMap);
			updateQueryId = (String) idGenerate.generate();
			updateQueryMap.put("id", updateQueryId);
			updateQueryMap.put("key", "gengxinzhubiaoziduan_"+serviceName);
			updateQueryMap.put("value", updateQuery);
			queries.add(updateQueryMap);
		}
		
		// The queries are stored as one JSON string, and each save writes freshly generated ids.
		connectorMap.put("queries", JSONUtil.toJson(queries));
		
		// On a non-empty save result, the connector id and both query ids go back into fieldMap,
		// where the caller reads them. The caller ignores the returned boolean, so after a failed
		// save those keys are left unchanged.
		Map result = deployDataAccess.saveOrUpdatePublicDeploy(connectorMap);
		if (result != null && result.isEmpty() == false) {
			fieldMap.put("connectorID", result.get("id"));
			fieldMap.put("updateSqlID", updateQueryId);
			fieldMap.put("selectSqlID", selectQueryId);
			return true;
		} else {
			return false;
		}
	}

	public Map yigo2ToXmlServiceMp(Map fieldMap, ICoreDataAccess coreDataAccess, String serviceName, String desc){
		// responseTime and the empty startIndex are fixed defaults for every generated interface.
		interfaceMap.put("text", serviceName);
		interfaceMap.put("startIndex", "");
		interfaceMap.put("autoRun", "false");
		interfaceMap.put("description", desc);
		interfaceMap.put("responseTime", "600000");
		
		// A missing recordMpLog becomes "" both here and where it is passed to generateFlowMp.
		Object recordMpLog  = fieldMap.get("recordMpLog");
		Map<String, String> servicesMap = new HashMap();
		servicesMap.put("text", serviceName);
		if(recordMpLog == null){
			servicesMap.put("recordMpLog", "");
		}else{
			servicesMap.put("recordMpLog", (String)recordMpLog);
		}
		servicesMap.put("description", desc);
		servicesMap.put("id", "");
		servicesMap.put("parentId", "");
		servicesMap.put("fromYuDeploy", serviceName);
		servicesMap.put("enable", "true");
		servicesMap.put("fileImport", "false");
		serviceList.add(servicesMap);
		// The _process entry copies the base entry and differs only in text, matching the second
		// service that generateFlowMp builds for VM, Http and Jdbc inbound types.
		Map<String, String> servicesMapProcess = new HashMap(servicesMap);
		servicesMapProcess.put("text", serviceName+"_process");
		servicesMapProcess.put("enable", "true");
		servicesMapProcess.put("fileImport", "false");
		serviceList.add(servicesMapProcess);
		if (fieldMap.containsKey("autoRun")) {
			interfaceMap.put("autoRun", (String)fieldMap.get("autoRun"));
		}
		
		String dataSourceId = (String) fieldMap.get("dataSourceId");
		String inboundType = (String) fieldMap.get("inboundType");
		String tableType = (String) fieldMap.get("tableType");
		// For Jdbc inbound, autoRun is set from fieldMap even when the key is absent, which stores
		// null.
		if ("Jdbc".equalsIgnoreCase(inboundType)) {
			interfaceMap.put("autoRun", (String)fieldMap.get("autoRun"));
		}
		String outboundType = (String) fieldMap.get("outboundType");
		
		String pollingFrequencyObj = (String) fieldMap.get("pollingFrequency");
		// Defaults to 100 when the value is missing or empty; non-numeric text makes
		// Integer.valueOf throw NumberFormatException.
		int pollingFrequency = 100;
		if ((pollingFrequencyObj == null) || "".equals(pollingFrequencyObj)) {

		} else {
			pollingFrequency = Integer.valueOf(String.valueOf(pollingFrequencyObj));
		}
		// 发送方式为File时，路径
		String path = (String) fieldMap.get("textfieldpath");
		
		String tableNames = (String) fieldMap.get("billTable");
		String trueTableNames = (String) fieldMap.get("billDbTable");
		// Each child table i looks up trueTableNamess[i], so billDbTable needs at least as many
		// comma-separated entries as billTable.
		tableNamess = tableNames.split(",");
		trueTableNamess = trueTableNames.split(",");
		
		//如果表名中有大写的表名。。因为字段格式从前端传过来的是小写的
		formatFileds.put("tableNames", tableNames.toLowerCase().split(","));
		
		StringBuffer sb = new StringBuffer("select "); 

		StringBuffer zhubiao = new StringBuffer();
		if (tableNamess != null && tableNamess.length > 0) {
			for (int i = 0; i < tableNamess.length; i++) {
				StringBuffer sb2 = new StringBuffer("select ");;
				StringBuffer zibiao = new StringBuffer();
				// Each table's field configs are expected under "<table>_store"; the same list
				// feeds xmlMap and template().
				List tableStore = (List) fieldMap.get(tableNamess[i]+"_store");
				xmlMap.put(tableNamess[i], tableStore);
				allConfig.addAll(tableStore);
				
				Map<String, String> newDicTables = new HashMap<String, String>();
				
				//一张表的数据字段格式
				Map formatFieldsMap = new HashMap();
				
				for (int x=0; x < tableStore.size(); x++) {
					Map configMap = (Map) tableStore.get(x);
					String dbColumnName = (String) configMap.get("dbColumnName");
					String key = (String) configMap.get("key");
					String dicTable = (String) configMap.get("dicTable");
					//如果是判断是select语句的话再判断是否为可以拆分的语句。例如select * from b_dd 可以拆分。而 select a,b,c from bc 则不可拆分
					String selectSql = dicTable.trim();
					// A blank dicTable means no lookup. Text starting with SELECT that contains a
					// space is used as written. Anything else is treated as a table name: for
					// example, key unit with dicTable t_unit gives "select code unit from t_unit
					// where OID=#[map-payload:unit?]".
					if (dicTable.length() != 0) {
						if (!(dicTable.toUpperCase().startsWith("SELECT") && dicTable.split(" ").length != 1)) {
							// 先生成对应表的字典sql语句；
							selectSql = "select code "+ key+" from "+dicTable + " where OID=#[map-payload:"+key+"?]";
							newDicTables.put(key, selectSql);
						} else {
							newDicTables.put(key, dicTable);
						}
					}
					// Main-table columns get the head alias and child columns get the detail
					// alias; each is followed by a comma that is removed or absorbed later.
					if (i == 0 ) {
						zhubiao.append("head." + dbColumnName +",");
					} else {
						zibiao.append("detail." + dbColumnName +",");
					}
					
					//前端有值的话就存，没有就不存
					Object format = configMap.get("format");
					// Formats are keyed by the lower-cased column name, matching the lower-cased
					// table keys.
					if (format != null && format.equals("") == false) {
						formatFieldsMap.put(dbColumnName.toLowerCase(), format);
					}
				}
				
				//添加一张表的数据字段格式
				formatFileds.put(tableNamess[i].toLowerCase(), formatFieldsMap);
				
				dicTables.put(tableNamess[i], newDicTables);
				
				// Builds child selects only. For columns qty,price on table T2 the result is
				// "select detail.qty,detail.price from T2 detail where
				// detail.SOID=#[map-payload:id]", stored as selectSql1, selectSql2 and so on.
				if (i > 0) {
					// 生成对应的子表的查询sql语句
					sb2.append(zibiao.substring(0,zibiao.length()-1));
					if (tableType.equalsIgnoreCase("Bill")) {
						sb2.append(" from "+trueTableNamess[i]+" detail where detail.SOID=#[map-payload:id]");
					} else {
						sb2.append(" from "+trueTableNamess[i]+" detail where detail.SOID=#[map-payload:id]");
					}
					fieldMap.put("selectSql"+i, sb2.toString());
				}
			}
			// The trailing comma of the head columns is followed by the id column. For columns
			// code,name on table T the result is "select head.code,head.name, head.OID id  from T
			// head ", and conditions are appended verbatim after the alias.
			if (tableType.equalsIgnoreCase("Bill")) {
				zhubiao.append(" head.OID id ");
			} else {
				zhubiao.append(" head.OID id ");
			}
			sb.append(zhubiao +" from "+trueTableNamess[0]+" head ");
			Object conditions = fieldMap.get("conditions");
			if (conditions != null && conditions.equals("") == false) {
				sb.append(conditions);
			}
			fieldMap.put("selectSql", sb.toString());
		}

		// 创建JDBCConnector
		createJDBCConnector(fieldMap, serviceName);

		String connectorID = null;
		String updateSqlID = null;
		String selectSqlID = null;
		// These ids come from createJDBCConnector; they stay null if the save did not succeed.
		connectorID = (String) fieldMap.get("connectorID");
		updateSqlID = (String) fieldMap.get("updateSqlID");
		selectSqlID = (String) fieldMap.get("selectSqlID");
		allFieldMap = new HashMap(fieldMap);
		// template() must run here, after xmlMap, tableNamess and allFieldMap are set, because it
		// reads all three.
		template();
		String freeMarkerTemplate =  bf.toString();
		Map mpMap = generateFlowMp(serviceName, inboundType, dataSourceId, path, sb.toString(), "",
				recordMpLog == null ? "" : recordMpLog.toString(), dicTables, connectorID, updateSqlID, selectSqlID, pollingFrequency, outboundType,
				freeMarkerTemplate);
		return mpMap;
	}

	/**
	 * Returns a map from service name to a map whose "normal" list holds the processors in
	 * execution order, plus a "response" list for Http. For VM, Http and Jdbc inbound types, the
	 * first service only receives and dispatches rows, and every later step goes into the
	 * <serviceName>_process service.
	 */
	private Map generateFlowMp(String serviceName, String inboundType, String dataSourceId, String path,
			String selectSql, String selectSql2, String recordMpLog, Map<String, Map> dicTables, String connectorID,
			String updateSqlID, String selectSqlID, int pollingFrequency, String outboundType,
			String freeMarkerTemplate) {
		Map mpMap = new HashMap();
		Map mpServiceMap = new HashMap();
		// 创建器mp工厂，用于创建mp工厂
		AbstractMpFactory smpf = new SimpleMpFactory(businessDataProcess, coreDataAccess);
		List mps = new ArrayList();
		Map map = null;
		// With no inbound type, no inbound processor is created and every later step lands in a
		// single list under the original service name.
		if(inboundType == null || inboundType.equals("")){
			
		}else{
			if ("VM".equalsIgnoreCase(inboundType)) {
				//校验是否重复使用同一个VM管道
				String crs = ProcessCheck.CheckRmiRequestChannel("", "{\"request_channel\":\""+(String)allFieldMap.get("vmpath")+"\"}", deployDataAccess);
				// Spring's Assert.isNull throws IllegalArgumentException, with crs as the message,
				// whenever the channel check returns text.
				Assert.isNull(crs, crs);
				
				map = smpf.createVMInbound(serviceName, "inbound", "VM", (String)allFieldMap.get("vmpath"),
						recordMpLog);
				mps.add(map);
				List<Map<String, String>> list = new ArrayList();
				// executesql simple transformer
				Map<String, String> selectSqlMap = new HashMap();
				selectSqlMap.put("value", selectSql);
				list.add(selectSqlMap);
				map = smpf.createExecuteSQLSimple(serviceName, "transformer_au", "ExecuteSQLSimpleTransformer",
						JSONUtil.toJson(list), dataSourceId, "1", "false", recordMpLog);
				mps.add(map);
				map = smpf.createDispatchVMWithSimpleSelect(serviceName, "transformer_au", "DispatchVMTransformer", "",
						"", "false");
				mps.add(map);
				mpMap.put("normal", mps);
				mpServiceMap.put(serviceName, mpMap);
				// The first service is stored, and a fresh map and list are started for the
				// _process service.
				mpMap = new HashMap();
				mps = new ArrayList();
				serviceName = serviceName+"_process";
				// VM inbound
				map = smpf.createVMInbound(serviceName, "inbound", "VM", serviceName, "true");
				mps.add(map);
			} else if ("Http".equalsIgnoreCase(inboundType)) {
				//校验是否重复使用同一个Http管道
				String crs = ProcessCheck.CheckRmiRequestChannel("", "{\"request_channel\":\""+(String)allFieldMap.get("httppath")+"\"}", deployDataAccess);
				Assert.isNull(crs, crs);
				
				map = smpf.createHttpInbound(serviceName, "inbound", "Http", (String)allFieldMap.get("httppath"), "false");
				mps.add(map);
				List<Map<String, String>> list = new ArrayList();
				// executesql simple transformer
				Map<String, String> selectSqlMap = new HashMap();
				selectSqlMap.put("value", selectSql);
				list.add(selectSqlMap);
				map = smpf.createExecuteSQLSimple(serviceName, "transformer_au", "ExecuteSQLSimpleTransformer",
						JSONUtil.toJson(list), dataSourceId, "1", "false", recordMpLog);
				mps.add(map);
				map = smpf.createDispatchVMWithSimpleSelect(serviceName, "transformer_au", "DispatchVMTransformer", "",
						"", "false");
				mps.add(map);
				// Http callers get a fixed reply from this response script.
				List respMps = new ArrayList();
				String respScriptContent = "return \"执行完成!\"; ";
				map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", respScriptContent,"响应流程返回","false");
				respMps.add(map);
				mpMap.put("response", respMps);
				mpMap.put("normal", mps);
				mpServiceMap.put(serviceName, mpMap);
				mpMap = new HashMap();
				mps = new ArrayList();
				serviceName = serviceName+"_process";
				// VM inbound
				map = smpf.createVMInbound(serviceName, "inbound", "VM", serviceName, "true");
				mps.add(map);
			} else if ("Jdbc".equalsIgnoreCase(inboundType)) {
				// inbound MP
				map = smpf.createJdbcInbound(serviceName, "inbound", "Jdbc", connectorID,
						selectSqlID, new Long(1000 * pollingFrequency), recordMpLog);
				mps.add(map);
				map = smpf.createDispatchVMWithSimpleSelect(serviceName, "transformer_au", "DispatchVMTransformer", "",
						"", "false");
				mps.add(map);
				mpMap.put("normal", mps);
				mpServiceMap.put(serviceName, mpMap);
				mpMap = new HashMap();
				mps = new ArrayList();
				serviceName = serviceName+"_process";
				// VM inbound
				map = smpf.createVMInbound(serviceName, "inbound", "VM", serviceName, "true");
				mps.add(map);
			}
		}

		// Only the main table's dictionary lookups are added here; the loop stops once it has
		// handled tableNamess[0].
		for (String str:dicTables.keySet()) {
			if (str.equals(tableNamess[0])==false) {
				continue;
			}
			Map<String, String> newMap = dicTables.get(str);
			for (String key: newMap.keySet()) {
				//查询一对一字典表数据
				map = smpf.createFieldValueLookUpMp(key+serviceName, "transformer_au",
						"FieldValueLookUpWithDsTransformer", str, newMap.get(key), dataSourceId,
						key, recordMpLog);
				mps.add(map);
			}
			break;
		}
		
		//transfer all fileds values to uppercase
		map = smpf.createIgnoreCaseListOfMap(serviceName, "transformer_au", "IgnoreCaseListOfMap", "true", "true");
		mps.add(map);
		
		// The payload is saved into an inbound property before the JDBC update and restored after
		// it, so the rows, not the update result, continue down the flow.
		if (updateSqlID != null && updateSqlID.equals("") == false) {

			String sscriptContent = " message.setInboundProperty(\"bokedee_store_payload_content\", payload); \n return payload;";
			map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer",
					sscriptContent, "保存当前payload内容到InboundProperty中", "false");
			mps.add(map);

			map = smpf.createCommonMp(serviceName, "GGPZTransformer", "StartTxTransformer", recordMpLog);
			mps.add(map);

			map = smpf.createJDBCOutbound(serviceName, "outbound", "Jdbc", connectorID,
					updateSqlID, "BEGIN_OR_JOIN", "更新数据库表数据", recordMpLog);
			mps.add(map);

			String scriptContent = " Object payloadObj = message.getInboundProperty(\"bokedee_store_payload_content\"); \n return payloadObj ;";
			map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer",
					scriptContent, "获取报文内容", "false");
			mps.add(map);
		}
		
		// For each child table, its selectSql<i> is run per main row under a processor named
		// serviceName+i, followed by that child's dictionary lookups addressed as main/child.
		if(tableNamess.length>1) {
			for(int i=1;i<tableNamess.length;i++) {
				String name = tableNamess[i];
				String sql = (String)allFieldMap.get("selectSql"+i);
				//查询关联表的数据
				map = smpf.createFieldValueLookUpMp(serviceName + i, "transformer_au", "FieldValueLookUpWithDsTransformer",
						tableNamess[0], sql, dataSourceId, "", name, recordMpLog);
				mps.add(map);
				
				// Skips dictionary lookups for a child entry that repeats the main table name; the
				// main table's lookups were added above.
				if (name.equals(tableNamess[0])) {
					continue;
				}
				//  关联表的一对一字典数据，例如行表中的物料字段，多选基础资料字典表
				Map<String, String> newMap = dicTables.get(name);
				// Every logical table has an entry in dicTables, so an empty map just means the
				// child has no dictionary fields.
				if (newMap.isEmpty()) {
					continue;
				}
				for (String key: newMap.keySet()) {
					//查询一对一字典表数据
					map = smpf.createFieldValueLookUpMp(key+serviceName+i, "transformer_au",
							"FieldValueLookUpWithDsTransformer", tableNamess[0]+"/"+name, newMap.get(key), dataSourceId,
							"", recordMpLog);
					mps.add(map);
				}
			}
		}
		
		// XML conversion follows every lookup, so the template sees the child lists and dictionary
		// values.
		map = smpf.createCollectionToXmlWithFreemarkerTemplate(serviceName, "transformer_au", "CollectionToXmlWithFreemarkerTemplateTransformer",
				freeMarkerTemplate, recordMpLog);
		mps.add(map);
		// outbound file
		if (outboundType == null || outboundType.equals("")) {
		}else{
			if ("File".equalsIgnoreCase(outboundType)) {
				// Each file is named with a timestamp, a dash, the message id header and .xml.
				String outputPattern = "new java.text.SimpleDateFormat('yyyyMMddHHmmss').format(new java.util.Date())+'-'+headers.get('id') + '.xml'";
				map = smpf.createFileOutbound(serviceName, "outbound", "File", path, outputPattern,
						"#[context:serviceName]/#[function:datestamp:yyyyMMdd]", "false");
				mps.add(map);
			} else if ("FTP".equalsIgnoreCase(outboundType)) {
				String scriptContent = " message.setInboundProperty(\"file_name\", new java.text.SimpleDateFormat(\"yyyyMMddHHmmss\").format(new java.util.Date()) + \"-\" + message.getInboundProperty('id') + \".xml\"); \n return payload ;";
				map = smpf.createGroovyScript(serviceName,"transformer_au","GroovyScriptTransformer",scriptContent,"获取报文内容","false");
				mps.add(map);
				// no file name of its own: the FTP outbound names the remote file by the file_name set above
				String outputPattern = "";
				
				Map<String,Object> cmap = new HashMap<String, Object>();
				cmap.put("host", allFieldMap.get("ftphost"));
				// The FTP port is fixed at 21.
				cmap.put("port", 21);
				cmap.put("username", allFieldMap.get("ftpuser"));
				cmap.put("password", allFieldMap.get("ftppwd"));
				// When an inbound type was set, serviceName already carries the _process suffix,
				// so the connector text becomes <name>_process_Yigo2Xml_Ftp.
				String cid = createFTPConnector(cmap,serviceName);
				map = smpf.createFtpOutbound(serviceName, "outbound", "FTP", cid, outputPattern, "false");
				mps.add(map);
			}
		}
		// The final list goes under the current name, which is the _process service whenever an
		// inbound type was handled.
		mpMap.put("normal", mps);
		mpServiceMap.put(serviceName, mpMap);
		return mpServiceMap;
	}
	
	
	private String createFTPConnector(Map fieldMap,String serviceName){
		// 判断是否创建新的FTP连接点
		List<Map> list = deployDataAccess.findAllPublicDeployList("Connector.json");
		Map connectorMap = null;
		String connectText = serviceName+"_Yigo2Xml_Ftp";
		for (Map map : list) {
			if (connectText.equals(map.get("text"))) {
				connectorMap = map;
				break;
			}
		}
		// 创建FTPConnector
		if (connectorMap == null) {
			connectorMap = new HashMap();
			connectorMap.put("text", connectText);
			connectorMap.put("description", "");
			connectorMap.put("bigType", "Connector.json");
			connectorMap.put("smallType", "Ftp");
		}
		// The FTP settings replace any earlier data on a reused connector.
		connectorMap.put("data", JSONUtil.toJson(fieldMap));
		deployDataAccess.saveOrUpdatePublicDeploy(connectorMap);
		// The id comes from connectorMap itself, not from the save result; for a newly built map
		// it is present only if saveOrUpdatePublicDeploy put it there.
		return (String)connectorMap.get("id");
	}

	public Map<String, String> getInterfaceMap() {
		return interfaceMap;
	}

	public void setInterfaceMap(Map<String, String> interfaceMap) {
		this.interfaceMap = interfaceMap;
	}
	
	public List<Map> getServiceList(){
		return this.serviceList;
	}
	
	/**
	 * 生成FreeMarker模板
	 */
	private void template(){
		// Boolean.parseBoolean gives false for null or any text other than "true" in any case.
		boolean addCDATA = Boolean.parseBoolean((String)allFieldMap.get("cdata"));
		//主表只封装一条数据
		String name = tableNamess[0];
		List<Map> tableStore = (List)xmlMap.get(name);
		//取第一个字段的节点结构来实例头部
		String createOnElement  = (String) tableStore.get(0).get("createOnElement");
		String[] keys = createOnElement.split("/");
		
		//添加一级头结点
		if (keys.length == 3) {
			bf.append("\n" + getHeadString(keys[0]));
		}
		
		//遍历
		bf.append("\n<#list freeMarkerData as " + name + ">");
		
		//取倒数第二个key
		String upkey = keys[keys.length-2];
		
		//添加主表节点
		bf.append("\n     " + getHeadString(upkey));
		
		//遍历字段信息
		for (Map tMap:tableStore) {
			String dbColumnName = (String) tMap.get("dbColumnName");
			createOnElement  = (String) tMap.get("createOnElement");
			String str = getKey(createOnElement);
			// Each field's element name is the last segment of its own path, and the value is
			// written only when it has content.
			bf.append("\n       " + getHeadString(str) + addIf$(name+"."+dbColumnName, addCDATA) + getEndString(str));
		}
		
		//开始子表的遍历，////子表可能不只有一层
		for (int i=1;i < tableNamess.length;i++) {
			String name2 = tableNamess[i];
			//子表数据内容
			List<Map> tableStore2 = (List) xmlMap.get(name2);
			//取第一个字段的节点结构来实例头部
			createOnElement  = (String) tableStore2.get(0).get("createOnElement");
			String[] keys2 = createOnElement.split("/");
			
			//取倒数第二个key
			String detailUpkey = keys2[keys2.length-2];
			// Child paths need at least three segments. For "bill/head/lines/line/qty", each row
			// element is line and the wrapper is lines.
			String upkey2 = keys2[keys2.length-3];
			boolean hasList = true;
			//表头一样说明是同一个子表的数据
			if (upkey.equals(upkey2)) {
				hasList = false;
			}
			bf.append("\n          <#if " + tableNamess[0] + "." + tableNamess[i] + "?has_content>");
			if(hasList) {
				bf.append("\n        " + getHeadString(upkey2));
			}
			// Child rows are read from the field on each main row named after the child table.
			bf.append("\n          <#list " + tableNamess[0] + "." + tableNamess[i] + " as " + detailUpkey + ">");
			bf.append("\n            " + getHeadString(detailUpkey));
			//遍历字段信息
			for (Map tMap:tableStore2) {
				String dbColumnName = (String) tMap.get("dbColumnName");
				createOnElement  = (String) tMap.get("createOnElement");
				String str = getKey(createOnElement);
				bf.append("\n             " + getHeadString(str) + addIf$(detailUpkey+"."+dbColumnName, addCDATA) + getEndString(str));
			}
			bf.append("\n            " + getEndString(detailUpkey));
			
			bf.append("\n          </#list>");
			if(hasList) {
				bf.append("\n        " + getEndString(upkey2));
			}
			bf.append("\n          </#if>");
		}
		// Closing tags mirror the opening order: main row, then the list, then the optional outer
		// element.
		bf.append("\n     " + getEndString(upkey));
		
		bf.append("\n</#list>");
		
		//遍历结束
		
		//主表的尾部
		if (keys.length == 3) {
			bf.append("\n" + getEndString(keys[0]));
		}
	}
	 
	/**
	 * For head.code without CDATA this gives "<#if head.code?has_content>${head.code}</#if>". With
	 * CDATA, cdataStart and cdataEnd must be present in the data model when the template is
	 * rendered.
	 */
	private static String addIf$(String str, boolean addCDATA) {
		if (addCDATA) {
			return "<#if "+str+"?has_content>${cdataStart}${"+str+"}${cdataEnd}</#if>";
		}else{
			return "<#if "+str+"?has_content>${"+str+"}</#if>";
		}
	}
	
	
	private static String getHeadString(String str){
		return "<" + str + ">";
	}
	
	private static String getEndString(String str){
		return "</" + str + ">";
	}
	
	/**
	 * For "bill/head/code" this returns "code". With no slash, or only a leading one, it returns
	 * null, which string concatenation writes as the text null.
	 */
	private static String getKey(String str){
		int index = str.lastIndexOf("/");
		if(index > 0){
			return str.substring(index+1);
		}else{
			return null;
		}
	}
}
