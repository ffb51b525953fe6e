/*
 * Builds, from one bill's field configuration map, the descriptor maps of a service and the
 * ordered list of step maps that make up its flow. xml2YigoServiceMp fills the interface and
 * service descriptors and passes each table's field store through handleBillFields. That pass
 * collects required fields, dictionary lookups, primary keys and key mappings into instance
 * fields. It then calls generateFlowMp, which reads those fields back while asking SimpleMpFactory
 * for each step in a fixed order. The collections are only appended to, so a second call on the
 * same instance carries over the first call's fields, mappings and service entry.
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

/**
 * 根据单据字段配置创建 XML 到 Yigo2.0 的服务与流程
 */
public class CustomedXml2Yigo20ServiceFlowMp {

	/**
	 * Keyed by table name, each value is a list of maps holding fieldKey, primaryKey, fieldType
	 * and caption; the same map also holds the split table-name array under TABLE_NAMES.
	 */
	private Map notAllowblankFileds = new HashMap();
	/**
	 * Per table, one map per dictionary field with fieldKey, itemTable and the resolved
	 * selectQuery, kept in store order.
	 */
	private Map<String, List<Map>> dicFileds = new HashMap<String, List<Map>>();
	/**
	 * Per table, the keys of its primary-key fields in store order; this order drives id-fields
	 * and the status where clause.
	 */
	private Map<String, List> primaryKeys = new HashMap<String, List>();
	/**
	 * Interface descriptor, written by xml2YigoServiceMp with put, so earlier values for the same
	 * keys are replaced.
	 */
	private Map<String, String> interfaceMap = new HashMap<String, String>();

	/**
	 * Receives one service descriptor per xml2YigoServiceMp call.
	 */
	private List<Map> serviceList = new ArrayList<Map>();
	/**
	 * Key-mapping entries for all tables, collected in table order and handed whole to the
	 * MapKeyMapping step.
	 */
	private List<Map> mapKeyMappingList = new ArrayList<Map>();

	private BusinessDataProcess businessDataProcess;// 业务数据处理
	private ICoreDataAccess coreDataAccess;
	private IDeployDataAccess deployDataAccess;

	public CustomedXml2Yigo20ServiceFlowMp(BusinessDataProcess businessDataProcess,
			ICoreDataAccess coreDataAccess, IDeployDataAccess deployDataAccess) {
		this.businessDataProcess = businessDataProcess;
		this.coreDataAccess = coreDataAccess;
		this.deployDataAccess = deployDataAccess;
	}

	/**
	 * Returns a map from serviceName to the flow map built by generateFlowMp. fieldMap must hold
	 * billTable and billDbTable as comma lists and a "<table>_store" list for every billTable
	 * entry, or a NullPointerException follows; the first billTable entry is the header table, the
	 * rest are detail tables.
	 */
	public Map xml2YigoServiceMp(Map fieldMap, String serviceName, String desc) throws Exception {

		interfaceMap.put("text", serviceName);
		interfaceMap.put("startIndex", "");
		interfaceMap.put("autoRun", "false");
		interfaceMap.put("description", desc);// 接口描述
		interfaceMap.put("responseTime",
				SimpleDeployConstant.DEFAULT_RESPONSE_TIME);

		Object recordMpLog = fieldMap.get(SimpleDeployConstant.RECORD_MP_LOG);

		Map<String, String> servicesMap = new HashMap<String, String>();
		servicesMap.put("text", serviceName);
		// An absent recordMpLog becomes the empty string; a present value must be a String or the
		// cast fails.
		if (recordMpLog == null) {
			servicesMap.put(SimpleDeployConstant.RECORD_MP_LOG, "");
		} else {
			servicesMap.put(SimpleDeployConstant.RECORD_MP_LOG, (String) recordMpLog);
		}
		servicesMap.put("description", desc);// 服务描述
		servicesMap.put("id", "");
		servicesMap.put("parentId", "");
		servicesMap.put(SimpleDeployConstant.FROM_YU_DEPLOY, serviceName);
		servicesMap.put("enable", "true");
		servicesMap.put("fileImport", "false");
		serviceList.add(servicesMap);

		String dataSourceId = (String) fieldMap.get(SimpleDeployConstant.DATASOURCE_ID);
		String inboundType = (String) fieldMap.get(SimpleDeployConstant.INBOUND_TYPE);
		String path = (String) fieldMap.get(SimpleDeployConstant.PATH);
		String statusCanUpdate = (String) fieldMap.get("statusCanUpdate");
		String yigoUrl = (String) fieldMap.get(SimpleDeployConstant.YIGO_URL);
		String smooksConfig = (String) fieldMap.get(SimpleDeployConstant.SMOOKS_CONFIG);
		String yigoKey = (String) fieldMap.get(SimpleDeployConstant.YIGO_KEY);
		String tableNames = (String) fieldMap.get(SimpleDeployConstant.BILL_TABLE);// 单据key集合
		// Order is kept: "Head,Line1,Line2" gives header Head and details Line1 and Line2; of
		// billDbTable only the first entry is used later, as the header's stored table name.
		String[] tableNamess = tableNames.split(",");
		String trueTableNames = (String) fieldMap.get("billDbTable");// 单据数据库表名集合
		String[] trueTableNamess = trueTableNames.split(",");

		notAllowblankFileds.put(SimpleDeployConstant.TABLE_NAMES, tableNamess);

		String returnJavaBeanId = null;
		if (tableNamess != null && tableNamess.length > 0) {
			for (String tableName : tableNamess) {
				List tableStore = (List) fieldMap.get(tableName + SimpleDeployConstant.UNDERSCORE_STORE);
				// The match ignores case, so a later name equal to the first one apart from case
				// is also treated as a main table.
				if (tableName.equalsIgnoreCase(tableNamess[0])) {
					handleBillFields(tableName, tableStore, true);
				} else {
					handleBillFields(tableName, tableStore, false);
				}
			}
			List<Map> tableStore = (List) fieldMap.get(tableNamess[0] + SimpleDeployConstant.UNDERSCORE_STORE);
			// The bean id starts as the header key and gains one "s" for each header field whose
			// "class" is "List": "Head" with one such entry gives "Heads", with two "Headss";
			// every header field needs a "class" value.
			returnJavaBeanId = tableNamess[0];
			for (Map map : tableStore) {
				if (map.get("class").equals("List")) {
					returnJavaBeanId = returnJavaBeanId + "s";
				}
			}

		}


		Map mpMap = generateFlowMp(serviceName, tableNamess, yigoKey, smooksConfig, dataSourceId, yigoUrl,
				inboundType, path, statusCanUpdate, returnJavaBeanId, trueTableNamess);
		Map mpServiceMap = new HashMap();
		mpServiceMap.put(serviceName, mpMap);

		return mpServiceMap;
	}

	/**
	 * Returns a map whose "normal" list holds the step maps in execution order: inbound steps,
	 * Smooks, header fix fields, header lookups, status lookup and check, each detail's fix fields
	 * and lookups, key mapping, empty check, outbound. It relies on handleBillFields having filled
	 * primaryKeys, dicFileds, notAllowblankFileds and mapKeyMappingList.
	 */
	private Map generateFlowMp(String serviceName, String[] tableNames, String yigoKey, String smooksConfig,
							   String dataSourceId, String yigoUrl, String inboundType, String path,
							   String statusCanUpdate, String returnJavaBeanId, String[] trueTableNames) throws Exception {

		Map mpMap = new HashMap();
		// 表头KEY
		String headerTableName = tableNames[0];
		// 表头存储名
		String trueHeaderTableName = trueTableNames[0];
		// 子表字符串
		String subTableName = "";
		// Tables [Head, A, B] give "A,B"; with only a header it stays empty, which fixFieldsParams
		// reads as no detail tables.
		for (int i = 1; i < tableNames.length; i++) {
			if (subTableName.equals("")) {
				subTableName += tableNames[i];
			} else {
				subTableName += "," + tableNames[i];
			}
		}

		AbstractMpFactory smpf = new SimpleMpFactory(businessDataProcess, coreDataAccess);

		List mps = new ArrayList();
		Map map = null;
		// The channel check runs only for a non-empty inbound type; a non-null result makes
		// Assert.isNull throw IllegalArgumentException with that text, before any step is built.
		// Types other than Http and VM pass the check but add no inbound step.
		if (inboundType != null && !inboundType.equals("")) {
			// 验证path的唯一性（通道）
			String crs = ProcessCheck.CheckRmiRequestChannel("",
					"{\"request_channel\":\"" + path + "\"}", deployDataAccess);
			Assert.isNull(crs, crs);
			// Http gets an extra OGNL transformer after the inbound; VM gets only the inbound,
			// with its flag set to true.
			if (SimpleDeployConstant.HTTP.equalsIgnoreCase(inboundType)) {
				map = smpf.createHttpInbound(serviceName, "inbound", SimpleDeployConstant.HTTP, path,
						SimpleDeployConstant.BOOLEAN_FALSE);
				mps.add(map);
				map = smpf.createOgnlTransformer(serviceName, "transformer_au", SimpleDeployConstant.OGNLTRANSFORMER,
						"interfacefile", SimpleDeployConstant.BOOLEAN_FALSE);
				mps.add(map);
			} else if (SimpleDeployConstant.VM.equalsIgnoreCase(inboundType)) {
				map = smpf.createVMInbound(serviceName, "inbound", SimpleDeployConstant.VM, path,
						SimpleDeployConstant.BOOLEAN_TRUE);
				mps.add(map);
			}
		}
		map = smpf.createSmooksMp(serviceName, "transformer_au", SimpleDeployConstant.SMOOKS_TRANSFORMER,
				smooksConfig, returnJavaBeanId, SimpleDeployConstant.BOOLEAN_TRUE);
		mps.add(map);

		// The header receives the detail list, so formKey and auto-delete entries appear exactly
		// when detail tables exist.
		List fixFields = fixFieldsParams(headerTableName, yigoKey, primaryKeys, subTableName);
		map = smpf.createFixFieldMp(serviceName, "transformer_au",
				SimpleDeployConstant.FIX_FIELDS_ADD_TRANSFORMER_FOR_YIGO2, headerTableName, fixFields,
				SimpleDeployConstant.BOOLEAN_FALSE);
		mps.add(map);

		// One lookup step per header dictionary field, in store order, all against dataSourceId.
		List<Map> dicFieldList = dicFileds.get(headerTableName);
		if (dicFieldList != null && !dicFieldList.isEmpty()) {
			for (int i = 0; i < dicFieldList.size(); i++) {
				Map dicFieldMap = dicFieldList.get(i);
				String fieldKey = (String) dicFieldMap.get(SimpleDeployConstant.FIELDKEY);
				String selectQuery = (String) dicFieldMap.get(SimpleDeployConstant.SELECTQUERY);
				map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au",
						SimpleDeployConstant.FIELD_VALUE_LOOKUP_WITH_DS_TRANSFORMER, headerTableName, selectQuery,
						dataSourceId, fieldKey, SimpleDeployConstant.BOOLEAN_FALSE);
				mps.add(map);
			}
		}

		// Skipped silently unless statusCanUpdate is non-blank and the header has at least one
		// primary key.
		if (statusCanUpdate != null && !"".equals(statusCanUpdate.trim())) {
			List headerPri = primaryKeys.get(headerTableName);
			if (headerPri != null && !headerPri.isEmpty()) {
				String whereSql = "";
				String field;
				for (int i = 0; i < headerPri.size(); i++) {
					field = (String) headerPri.get(i);
					// Keys [code, org] give "code=#[map-payload:code?]  and
					// org=#[map-payload:org?] ".
					if (whereSql.equals("")) {
						whereSql += field + "=#[map-payload:" + field + "?] ";
					} else {
						whereSql += " and " + field + "=#[map-payload:" + field + "?] ";
					}
				}

				// The selectBillStatus template gets the alias as {0}, the header's stored table
				// name as {1} and the where clause as {2}; the lookup targets field "status", and
				// the check step gets statusCanUpdate and the XStream-encoded key list.
				String selectStatusSQL = coreDataAccess.findSimpleDeployProp().getProperty("selectBillStatus");
				String selectStatus = MessageFormat.format(selectStatusSQL, "bokedee_xml2yigo_currentstatus",
						trueHeaderTableName, whereSql);

				map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au",
						SimpleDeployConstant.FIELD_VALUE_LOOKUP_WITH_DS_TRANSFORMER, headerTableName, selectStatus,
						dataSourceId, "status", SimpleDeployConstant.BOOLEAN_FALSE);
				mps.add(map);

				map = smpf.createCheckCanUpdateStatus(serviceName, "transformer_au",
						"CheckCanUpdateStatusTransformer", statusCanUpdate, ObjectEncodingHelper.toXStream((Serializable) headerPri),
						SimpleDeployConstant.BOOLEAN_FALSE);
				mps.add(map);
			}
		}

		// 处理明细表的相关内容（如果有）
		for (int i = 1; i < tableNames.length; i++) {
			// Details pass null, so they never get formKey or auto-delete entries; their path is
			// header and detail joined by "/", as in "Head/Line1".
			fixFields = fixFieldsParams(tableNames[i], yigoKey, primaryKeys, null);
			map = smpf.createFixFieldMp(serviceName, "transformer_au",
					SimpleDeployConstant.FIX_FIELDS_ADD_TRANSFORMER_FOR_YIGO2, headerTableName + "/" + tableNames[i],
					fixFields, SimpleDeployConstant.BOOLEAN_FALSE);
			mps.add(map);

			List<Map> subDicFieldList = dicFileds.get(tableNames[i]);
			if (subDicFieldList != null && !subDicFieldList.isEmpty()) {
				for (int j = 0; j < subDicFieldList.size(); j++) {
					Map dicFieldMap = subDicFieldList.get(j);
					String fieldKey = (String) dicFieldMap.get(SimpleDeployConstant.FIELDKEY);
					String selectQuery = (String) dicFieldMap.get(SimpleDeployConstant.SELECTQUERY);
					map = smpf.createFieldValueLookUpMp(serviceName, "transformer_au",
							SimpleDeployConstant.FIELD_VALUE_LOOKUP_WITH_DS_TRANSFORMER,
							headerTableName + "/" + tableNames[i], selectQuery, dataSourceId, fieldKey,
							SimpleDeployConstant.BOOLEAN_FALSE);
					mps.add(map);
				}
			}
		}

		map = smpf.createMapkeyMapping(serviceName, "transformer_au", SimpleDeployConstant.MAPKEYMAPPING,
				mapKeyMappingList, SimpleDeployConstant.BOOLEAN_FALSE);
		mps.add(map);

		// The whole required-field map is encoded, including the tableNames array.
		map = smpf.createCheckFieldEmpty(serviceName, "transformer_unau",
				SimpleDeployConstant.CHECK_FIELD_EMPTY_FOR_YIGO2_TRANSFORMER, ObjectEncodingHelper.toXStream((Serializable) notAllowblankFileds),
				SimpleDeployConstant.BOOLEAN_FALSE);
		mps.add(map);


		map = smpf.createYigo2OutboundMp(serviceName, "outbound", "YIGO2.0", yigoUrl,
				SimpleDeployConstant.BOOLEAN_FALSE);
		mps.add(map);

		mpMap.put("normal", mps);

		return mpMap;
	}

	/**
	 * 生成yigo的fixFields参数
	 *
	 */
	private List fixFieldsParams(String tableName, String yigoKey, Map<String, List> primaryKeyMap,
								 String subTableNames) {
		// Yields key/value pairs in order: thing-name, formKey (details present only), op-plan,
		// id-fields (keys present only), auto-delete (details present only). Header with keys [A,
		// B] and details "D1,D2": thing-name=yigoKey, formKey=yigoKey, op-plan=insert-or-update,
		// id-fields="A,B", auto-delete="D1,D2".
		List primaryKey = primaryKeyMap.get(tableName);

		List fixFields = new ArrayList();
		Map fixField = new HashMap();
		fixField.put(SimpleDeployConstant.KEY, SimpleDeployConstant.MULE_ADAPTER_THING_NAME);
		fixField.put(SimpleDeployConstant.VALUE, yigoKey);
		fixFields.add(fixField);

		// 有明细表时，指定表单key
		fixField = new HashMap();
		if (subTableNames != null && !"".equals(subTableNames)) {
			fixField.put(SimpleDeployConstant.KEY, SimpleDeployConstant.MULE_ADAPTER_FORMKEY);
			fixField.put(SimpleDeployConstant.VALUE, yigoKey);
			fixFields.add(fixField);
		}

		fixField = new HashMap();
		fixField.put(SimpleDeployConstant.KEY, SimpleDeployConstant.MULE_ADAPTER_OP_PLAN);
		// With no primary key the plan is plain insert, since rows cannot be matched for update.
		if (primaryKey != null && !primaryKey.isEmpty()) {
			fixField.put(SimpleDeployConstant.VALUE, SimpleDeployConstant.INSERT_OR_UPDATE);
		} else {
			fixField.put(SimpleDeployConstant.VALUE, SimpleDeployConstant.INSERT);
		}
		fixFields.add(fixField);

		fixField = new HashMap();
		if (primaryKey != null && !primaryKey.isEmpty()) {
			fixField.put(SimpleDeployConstant.KEY, SimpleDeployConstant.MULE_ADAPTER_ID_FIELDS);
			String idFields = "";
			for (int j = 0; j < primaryKey.size(); j++) {
				if (idFields.equals("")) {
					idFields += primaryKey.get(j);
				} else {
					idFields = idFields + "," + primaryKey.get(j);
				}
			}
			fixField.put(SimpleDeployConstant.VALUE, idFields);
			fixFields.add(fixField);
		}

		// 有明细表时，指定需要自动删除未知明细的明细表
		fixField = new HashMap();
		if (subTableNames != null && !"".equals(subTableNames)) {
			fixField.put(SimpleDeployConstant.KEY, SimpleDeployConstant.MULE_ADAPTER_AUTO_DELETE_UNKNOWN_DETAIL);
			fixField.put(SimpleDeployConstant.VALUE, subTableNames);
			fixFields.add(fixField);
		}
		return fixFields;
	}

	/**
	 * Appends one table's fields to the shared collections, reusing lists already stored for the
	 * table, so a repeated table name adds its entries a second time; tableStore must be non-null
	 * and every field must have a key.
	 */
	private void handleBillFields(String tableName, List tableStore, boolean isMainTable) {
		Object mainNotBlankFieldsList = notAllowblankFileds.get(tableName);
		List dicFieldsList = dicFileds.get(tableName);
		List primaryKeyList = primaryKeys.get(tableName);
		if (!isMainTable) {
			// A detail table first gets a mapping from its lower-case name to its name, such as
			// "line1" to "Line1".
			mapKeyMappingList.add(SdUtils.mapKeyMappingGe(tableName.toLowerCase(), tableName, "1"));
		}
		for (int i = 0; i < tableStore.size(); i++) {

			Map fieldMap = (Map) tableStore.get(i);

			String fieldKey = (String) fieldMap.get(SimpleDeployConstant.KEY);
			Object allowblank = fieldMap.get(SimpleDeployConstant.ALLOW_BLANK);
			Object primarykey = fieldMap.get(SimpleDeployConstant.PRIMARY_KEY);
			Object itemTable = fieldMap.get(SimpleDeployConstant.DIC_TABLE);
			Object dataType = fieldMap.get(SimpleDeployConstant.DATA_TYPE);
			Object caption = fieldMap.get(SimpleDeployConstant.CAPTION);


			// Header field "BillNo" maps "billno" to "BillNo"; detail field "Qty" of Line1 maps
			// "Line1.qty" to "Line1.Qty", with only the field part lower-cased.
			if (isMainTable) {
				mapKeyMappingList.add(SdUtils.mapKeyMappingGe(fieldMap.get(SimpleDeployConstant.KEY).toString().toLowerCase(), fieldMap.get(SimpleDeployConstant.KEY).toString(), "1"));
			} else {
				mapKeyMappingList.add(SdUtils.mapKeyMappingGe(tableName + "." + fieldMap.get(SimpleDeployConstant.KEY).toString().toLowerCase(), tableName + "." + fieldMap.get(SimpleDeployConstant.KEY), "1"));
			}

			// 记录非空字段
			if (((allowblank != null && !allowblank.equals("")) && Boolean.valueOf((String) allowblank))
					|| ((primarykey != null && !primarykey.equals("")) && Boolean.valueOf((String) primarykey))) {

				// Reached when allowBlank or primaryKey reads as true (Boolean.valueOf ignores
				// case, any other text is false); either value must be a String or the cast fails.
				// The list is created lazily and stored back under the table name.
				if (mainNotBlankFieldsList == null) {
					mainNotBlankFieldsList = new ArrayList();
				}
				Map map = new HashMap();
				map.put(SimpleDeployConstant.FIELDKEY, fieldKey);
				map.put(SimpleDeployConstant.PRIMARY_KEY, primarykey);
				map.put(SimpleDeployConstant.FIELD_TYPE, dataType);
				map.put(SimpleDeployConstant.CAPTION, caption);
				((List) mainNotBlankFieldsList).add(map);
				notAllowblankFileds.put(tableName, mainNotBlankFieldsList);
			}

			if (itemTable != null && !"".equals(itemTable)) {
				if (dicFieldsList == null) {
					dicFieldsList = new ArrayList();
				}

				Map dicField = new HashMap();
				dicField.put(SimpleDeployConstant.FIELDKEY, fieldKey);
				dicField.put(SimpleDeployConstant.ITEM_TABLE, itemTable);
				// A dicTable starting with SELECT after trimming, in any case, is used as the
				// query itself; any other value is treated as a table name.
				if (((String) itemTable).trim().toUpperCase().startsWith(SimpleDeployConstant.SELECT)) {
					dicField.put(SimpleDeployConstant.SELECTQUERY, itemTable);
				} else {
					String query = coreDataAccess.findSimpleDeployProp()
							.getProperty("selectDictionaryCodeQuery_yigo2");
					// Field "unit" with dicTable "Units" fills {0} with unit, {1} with Units and
					// {2} with unit.
					String rquery = MessageFormat.format(query, fieldKey, itemTable, fieldKey);
					dicField.put(SimpleDeployConstant.SELECTQUERY, rquery);
				}
				dicFieldsList.add(dicField);
				dicFileds.put(tableName, dicFieldsList);
			}
			// 记录主键
			if ((primarykey != null && !primarykey.equals("")) && Boolean.valueOf((String) primarykey)) {
				// Key order follows store order, which sets the order of id-fields and of the
				// status where clause.
				if (primaryKeyList == null) {
					primaryKeyList = new ArrayList();
				}
				primaryKeyList.add(fieldKey);
				primaryKeys.put(tableName, primaryKeyList);
			}
		}
	}

	public Map<String, String> getInterfaceMap() {
		// Returns the live map, so callers see and can change the stored values.
		return interfaceMap;
	}

	public void setInterfaceMap(Map<String, String> interfaceMap) {
		// Replaces the map, so a later xml2YigoServiceMp call writes its values into the supplied
		// one.
		this.interfaceMap = interfaceMap;
	}

	public List<Map> getServiceList() {
		// Returns the live list, holding one descriptor per completed xml2YigoServiceMp call.
		return serviceList;
	}
}
