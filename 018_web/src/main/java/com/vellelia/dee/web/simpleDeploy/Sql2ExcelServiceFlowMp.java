/*
 * Builds the configuration for a service flow that runs a SQL query and writes the resulting rows
 * to an Excel file. sql2ExcelServiceMp reads the page fields from a field map and fills the
 * instance's interface map, service list and column-name list. It then saves or reuses a JDBC
 * connector through createJDBCConnector, which hands the connector and query ids back by writing
 * them into that same field map. After checking the HTTP and VM channel paths, it has
 * generateFlowMp assemble the ordered list of flow components through SimpleMpFactory.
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
 * SQL查询结果导出Excel的服务流发布
 */
public class Sql2ExcelServiceFlowMp {

	// 公共区
	private Map<String, String> interfaceMap = new HashMap<String, String>();
	/**
	 * Receives one service description per call to sql2ExcelServiceMp; calls on the same instance
	 * keep adding to it.
	 */
	private List<Map> serviceList = new ArrayList<Map>();

	private BusinessDataProcess businessDataProcess;
	private ICoreDataAccess coreDataAccess;
	private IDeployDataAccess deployDataAccess;

	/**
	 * Holds key/value pairs built from colNamesMapping, with the database column as key and the
	 * sheet column name as value. It must be filled before generateFlowMp, which serialises it
	 * into the Excel transformer.
	 */
	private List<Map<String, String>> colNames = new ArrayList<Map<String, String>>();

	public Sql2ExcelServiceFlowMp(BusinessDataProcess businessDataProcess, IDeployDataAccess deployDataAccess, ICoreDataAccess coreDataAccess) {
		this.businessDataProcess = businessDataProcess;
		this.coreDataAccess = coreDataAccess;
		this.deployDataAccess = deployDataAccess;
	}

	/**
	 * Reuses the saved connector whose text matches, or else builds a new one. Either way it
	 * points the connector at the chosen data source and replaces its queries with freshly
	 * generated ids. On a successful save it writes connectorID, selectSqlID and updateSqlID into
	 * fieldMap and returns true; the caller reads those ids and ignores the return value.
	 */
	private boolean createJDBCConnector(Map fieldMap, String serviceName) {
		IIdentifierGenerator idGenerate = new UUIDHexGenerator();

		Map connectorMap = null;
		String dataSourceId = (String) fieldMap.get("dataSourceId");
		// 首先根据text匹配是否存在该connector,不存在添加
		List<Map> list = deployDataAccess.findAllPublicDeployList("Connector.json");
		// For example, serviceName "orders" gives the connector text "orders_sqlToExcel_jdbc", so
		// repeated deployments of one service update a single connector.
		String connectText = serviceName + "_sqlToExcel_jdbc";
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
		// Set even on a reused connector, so a changed data source replaces the stored one.
		connectorMap.put("dataSourceRef", dataSourceId);

		List<Map> queries = new ArrayList<Map>();
		Map selectQueryMap = new HashMap();
		String selectQueryId = (String) idGenerate.generate();
		String selectSql = (String) fieldMap.get("selectSql");
		selectQueryMap.put("id", selectQueryId);
		selectQueryMap.put("key", "SQL_chaxun_" + serviceName);
		selectQueryMap.put("value", selectSql);
		queries.add(selectQueryMap);

		String updateQuery = (String) fieldMap.get("updateSql");
		String updateQueryId = null;
		// A missing or whitespace-only update SQL adds no update query, leaves updateQueryId null,
		// and so makes generateFlowMp skip the transaction and update steps.
		if (updateQuery != null && !updateQuery.trim().equals("")) {
			// Copies the select entry, but all three of its keys are overwritten below.
			Map updateQueryMap = new HashMap(selectQueryMap);
			updateQueryId = (String) idGenerate.generate();
			updateQueryMap.put("id", updateQueryId);
			updateQueryMap.put("key", "gengxinbiaoziduan_" + serviceName);
			updateQueryMap.put("value", updateQuery);
			queries.add(updateQueryMap);
		}
		connectorMap.put("queries", JSONUtil.toJson(queries));

		// If the save returns null or an empty map, fieldMap gets no ids, and the values read back
		// later are whatever fieldMap already held.
		Map result = deployDataAccess.saveOrUpdatePublicDeploy(connectorMap);
		if (result != null && !result.isEmpty()) {
			// 保存connectorID queryId到fieldMap
			fieldMap.put("connectorID", result.get("id"));
			fieldMap.put("updateSqlID", updateQueryId);
			fieldMap.put("selectSqlID", selectQueryId);
			return true;
		}
		return false;
	}

	public Map sql2ExcelServiceMp(Map fieldMap, ICoreDataAccess coreDataAccess, String serviceName, String desc) {
		//interface
		interfaceMap.put("text", serviceName);
		interfaceMap.put("startIndex", "");
		interfaceMap.put("autoRun", "false");
		interfaceMap.put("description", desc);
		interfaceMap.put("responseTime", "600000");
		//service
		Object recordMpLog = fieldMap.get("recordMpLog");
		Map<String, String> servicesMap = new HashMap<String, String>();
		servicesMap.put("text", serviceName);// 服务名称
		// A present recordMpLog is cast to String, so a non-String value throws
		// ClassCastException.
		if (recordMpLog == null) {
			servicesMap.put("recordMpLog", "");
		} else {
			servicesMap.put("recordMpLog", (String) recordMpLog);
		}
		servicesMap.put("description", desc);
		servicesMap.put("id", "");
		servicesMap.put("parentId", "");
		servicesMap.put("fromYuDeploy", serviceName);
		servicesMap.put("enable", "true");
		servicesMap.put("fileImport", "false");
		serviceList.add(servicesMap);
		//获取页面传入参数
		String dataSourceId = (String) fieldMap.get("dataSourceId");
		String inboundType = (String) fieldMap.get("inboundType");
		String outboundType = (String) fieldMap.get("outboundType");
		String pollingFrequencyObj = (String) fieldMap.get("pollingFrequency");
		int pollingFrequency = 0;
		// A missing or empty value defaults to 100. Any other value must parse as an int, or a
		// NumberFormatException is thrown.
		if (pollingFrequencyObj != null && !"".equals(pollingFrequencyObj)) {
			pollingFrequency = Integer.valueOf(String.valueOf(pollingFrequencyObj));
		} else {
			pollingFrequency = 100;
		}
		String path = (String) fieldMap.get("path");
		String sheetName = (String) fieldMap.get("sheetName");
		String sheetStartLine = (String) fieldMap.get("sheetStartLine");
		String sheetTitle = (String) fieldMap.get("sheetTitle");
		String excelType = (String) fieldMap.get("excelType");
		String selectSql = (String) fieldMap.get("selectSql");
		String httppath = (String) fieldMap.get("httppath");
		String vmpath = (String) fieldMap.get("vmpath");

		// colNamesMapping must be present, because the loop below dereferences it. An entry such
		// as {colName:"Name", dbColumnName:"NAME"} becomes {key:"NAME", value:"Name"}.
		List<Map<String, String>> oldColNames = (List<Map<String, String>>) fieldMap.get("colNamesMapping");
		for (Map<String, String> mss : oldColNames) {
			String value = mss.get("colName");
			String key = mss.get("dbColumnName");
			Map<String, String> newMap = new HashMap<String, String>();
			newMap.put("key", key);
			newMap.put("value", value);
			colNames.add(newMap);
		}

		//创建jdbc
		createJDBCConnector(fieldMap, serviceName);
		//获取connectorId和SqlId
		String connectorID = null,updateSqlID = null,selectSqlID = null;
		// These ids come from the entries that createJDBCConnector just wrote into fieldMap.
		connectorID = (String) fieldMap.get("connectorID");
		updateSqlID = (String) fieldMap.get("updateSqlID");
		selectSqlID = (String) fieldMap.get("selectSqlID");
		
		//校验服务流名称和连接地址合法性
		String crs=ProcessCheck.CheckRmiRequestChannel("", "{\"request_channel\":\""+httppath+"\"}",deployDataAccess);
		Assert.isNull(crs, crs);
		crs=ProcessCheck.CheckRmiRequestChannel("", "{\"request_channel\":\""+vmpath+"\"}",deployDataAccess);
		Assert.isNull(crs, crs);

		//调用服务流生成方法
		Map mpMap = generateFlowMp(serviceName, inboundType,  dataSourceId, sheetName, sheetStartLine,
				sheetTitle, excelType, path, selectSql, recordMpLog == null ? "" : recordMpLog.toString(), connectorID, updateSqlID, selectSqlID, pollingFrequency, outboundType,httppath,vmpath);
		// Wraps the component map under the service name.
		Map mpServiceMap = new HashMap();
		mpServiceMap.put(serviceName, mpMap); 
		return mpServiceMap;
	}

	/**
	 * The order of the list is the order in which the components run. The inbound steps come
	 * first, then the payload is saved, then an optional transactional update, then the payload is
	 * restored, then the Excel conversion, and last an optional file output.
	 */
	private Map generateFlowMp(String serviceName, String inboundType, String dataSourceId, String sheetName,
			String sheetStartLine, String sheetTitle, String excelType, String path, String selectSql, String recordMpLog, String connectorID,
			String updateSqlID, String selectSqlID, int pollingFrequency, String outboundType,String httppath, String vmpath) {
		Map mpMap = new HashMap();
		AbstractMpFactory smpf = new SimpleMpFactory(this.businessDataProcess, coreDataAccess);
		List mps = new ArrayList();
		Map map = null;
		//如果输入方式非空,则构建输入组件
		if (inboundType != null && !inboundType.equals("")) {
			// Types are matched case-insensitively. A non-empty type other than VM, Jdbc or Http
			// adds no inbound component but still adds the save-payload script.
			if ("VM".equalsIgnoreCase(inboundType)) {
				map = smpf.createVMInbound(serviceName, "inbound", "VM", vmpath, recordMpLog);
				mps.add(map);

				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				Map<String, String> selectSqlMap = new HashMap<String, String>();
				selectSqlMap.put("value", selectSql);
				list.add(selectSqlMap);

				map = smpf.createExecuteSQLSimple(serviceName, "transformer_au", "ExecuteSQLSimpleTransformer",
						JSONUtil.toJson(list), dataSourceId, "1", "false", recordMpLog);
				mps.add(map);
			} else if ("Jdbc".equalsIgnoreCase(inboundType)) {

				// The polling inbound runs the saved select query by id. The frequency is
				// multiplied by 1000, so the default of 100 becomes 100000.
				map = smpf.createJdbcInbound(serviceName, "inbound", "Jdbc", connectorID, selectSqlID, new Long(pollingFrequency * 1000),
						recordMpLog);
				mps.add(map);

			} else if ("Http".equalsIgnoreCase(inboundType)) {

				map = smpf.createHttpInbound(serviceName, "inbound", "Http",httppath,"false");
				mps.add(map);

				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				Map<String, String> selectSqlMap = new HashMap<String, String>();
				selectSqlMap.put("value", selectSql);
				list.add(selectSqlMap);

				map = smpf.createExecuteSQLSimple(serviceName, "transformer_au", "ExecuteSQLSimpleTransformer",
						JSONUtil.toJson(list), dataSourceId, "1", "false", recordMpLog);
				mps.add(map);
			}
			// Keeps the query rows in an inbound property so the later update step cannot replace
			// the data that goes into the sheet.
			String sscriptContent = " message.setInboundProperty(\"bokedee_store_payload_content\", payload); \n return payload;";
			map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", sscriptContent,
					"保存当前payload内容到InboundProperty中", "false");
			mps.add(map);

		}
		//如果有更新sql表达式,则构建更新组件
		if (updateSqlID != null && !updateSqlID.equals("")) {
			// Opens a transaction that the update outbound joins through BEGIN_OR_JOIN.
			map = smpf.createCommonMp(serviceName, "GGPZTransformer", "StartTxTransformer", recordMpLog);
			mps.add(map);
			map = smpf.createJDBCOutbound(serviceName, "outbound", "Jdbc", connectorID, updateSqlID, "BEGIN_OR_JOIN",
					"更新数据库表数据", recordMpLog);
			mps.add(map);
		}
		//获取报文内容,构建excel文件
		String scriptContent = " Object payloadObj = message.getInboundProperty(\"bokedee_store_payload_content\"); \n return payloadObj ;";
		map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", scriptContent,
				"获取报文内容", "false");
		mps.add(map);

		map = smpf.createListMapToXls(serviceName, "transformer_au", "ListMapToXlsTransformer", sheetName,
				sheetStartLine, sheetTitle, excelType, JSONUtil.toJson(colNames), "false");
		mps.add(map);
		//输出至File组件
		if (outboundType != null && !outboundType.equals("") && "File".equalsIgnoreCase(outboundType)) {
			String outputPattern = "new java.text.SimpleDateFormat('yyyyMMddHHmmss').format(new java.util.Date())+'-'+headers.get('id')+";
			// excelType is used here only when a File outbound is built; a null value would throw
			// NullPointerException. "2007" gives .xlsx and any other value gives .xls.
			if (excelType.equals("2007")) {
				outputPattern = outputPattern + "'.xlsx'";
			} else {
				outputPattern = outputPattern + "'.xls'";
			}
			// Names files with a timestamp, a dash and the message id header. Each file goes under
			// a directory made from the service name and the current date.
			map = smpf.createFileOutbound(serviceName, "outbound", "File", path, outputPattern,
					"#[context:serviceName]/#[function:datestamp:yyyyMMdd]", "false");
			mps.add(map);
		}

		mpMap.put("normal", mps);
		return mpMap;
	}

	public Map<String, String> getInterfaceMap() {
		return interfaceMap;
	}

	public void setInterfaceMap(Map<String, String> interfaceMap) {
		this.interfaceMap = interfaceMap;
	}

	/**
	 * Returns the list field itself, so the caller sees entries added by later calls.
	 */
	public List<Map> getServiceList() {
		return serviceList;
	}

}
