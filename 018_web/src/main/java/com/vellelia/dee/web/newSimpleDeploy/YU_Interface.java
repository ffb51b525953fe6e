/*
 * Builds a simple-deploy interface in deploy storage from channel data. Implementers supply
 * changeData, which produces the value map, and interfaceService, which maps each service name to
 * its "normal", "exception" and "response" node lists. generateInterfacceFile drives the flow. It
 * removes the services recorded from a previous run, then creates or reuses the interface and
 * saves its services. For each node list it builds message-processor maps through
 * generateServiceNodeList, generateServiceNode, createMpCommon and generateConnector, and stores
 * them with saveServiceNode. Node values are looked up in the changed data under a key made of the
 * list prefix, the attribute name and the node's 1-based position. The interface id and new
 * service ids are written back into the caller's map and saved.
 */
package com.vellelia.dee.web.newSimpleDeploy;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.StringUtils;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only changeData and interfaceService are abstract. Every other step is a default method and can
 * be overridden one at a time.
 */
public interface YU_Interface {
	// 根据渠道数据转换包含yu_name的数据
	Map<String, Object> changeData(String yu_name, Map<String, Object> qdData);

	// 配置简单服务列表
	Map<String, Map<String, List<Map<String, String>>>> interfaceService();

	// 提供以下接口类型对应的属性值{"inbound":{},"outbound":{}}
	default Map<String, Map<String, List<Map<String, Object>>>> getTypeAttributeName() {
		// The outer keys are the node "bigType" values that generateServiceNodeList can resolve.
		// The inner keys are upper-cased node types.
		Map<String, Map<String, List<Map<String, Object>>>> mml = new HashMap<>();
		mml.put("inbound", getAttributeName("coreConfig/messageProcessorConfig/inbound_endpoint.json"));
		mml.put("outbound", getAttributeName("coreConfig/messageProcessorConfig/outbound_endpoint.json"));
		mml.put("transformer_au", getAttributeName("coreConfig/messageProcessorConfig/transformer.json"));
		mml.put("connector", getAttributeName("coreConfig/publicDeployPropertiesDescribe/Connector.json"));
		// The two common transformer types map to empty attribute lists. Their nodes get only the
		// fields from createMpCommon plus the node text.
		mml.put("GGPZTransformer", new HashMap<String, List<Map<String, Object>>>() {
			private static final long serialVersionUID = 1L;
			{
				put("StartTxTransformer".toUpperCase(), new ArrayList<>());
				put("StartXaTxTransformer".toUpperCase(), new ArrayList<>());
			}
		});
		return mml;
	}

	default Map<String, List<Map<String, Object>>> getAttributeName(String configFilePath) {
		String content = FileReadUtil.readFileWithCl(configFilePath);
		// The file must hold a JSON array whose entries each have a "type" string and an "attr"
		// list.
		List entries = JSONUtil.fromJson(content, List.class);
		Map<String, List<Map<String, Object>>> result = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			Map entry = (Map) entries.get(i);
			List<Map> attrs = (List) entry.get("attr");
			List<Map<String, Object>> attrList = new ArrayList<>();
			for (Map attr : attrs) {
				attrList.add(attr);
			}
			// Types are upper-cased for lookup. If two entries share a type, the later one
			// replaces the earlier.
			result.put(((String) entry.get("type")).toUpperCase(), attrList);
		}
		return result;
	}

	// 生成接口文件
	default void generateInterfacceFile(final IDeployDataAccess deployDataAccess, final ICoreDataAccess coreDataAccess,
			final BusinessDataProcess businessDataProcess, final Map<String, Object> qdData, final String yu_name,
			String yu_desc, Map map, String interfaceId) {
		Map<String, Object> changedData = changeData(yu_name, qdData);
		Map<String, Map<String, List<Map<String, String>>>> serviceDefs = interfaceService();
		Map<String, Map<String, List<Map<String, Object>>>> typeAttributes = getTypeAttributeName();
		Object interfaceObj = map.get("interfaces");
		String oldInterfaceId = null;
		List<Map<String, String>> resultServiceList = null;
		if (interfaceObj != null) {
			// Only the first key of the recorded map is used as the previous interface id. Its
			// services are deleted before the new ones are created, and null or empty ids are
			// skipped.
			oldInterfaceId = (String) ((Map) interfaceObj).keySet().iterator().next();
			List<String> serviceIdList = (List<String>) ((Map) interfaceObj).get(oldInterfaceId);
			for (String serviceId : serviceIdList) {
				if ((serviceId != null) && (!serviceId.equals(""))) {
					// 删除服务列表；
					deployDataAccess.deleteService(oldInterfaceId, serviceId);
				}
			}
		}
		// 添加接口
		Map<String, String> interfaceMap = new HashMap<>();
		interfaceMap.put("text", yu_name);
		interfaceMap.put("startIndex", "");
		interfaceMap.put("autoRun", "false");
		interfaceMap.put("description", yu_desc);
		interfaceMap.put("responseTime", "600000");
		// 添加服务
		List<Map<String, String>> serviceList = new ArrayList<>();
		for (Map.Entry<String, Map<String, List<Map<String, String>>>> me : serviceDefs.entrySet()) {
			Map<String, String> serviceMap = new HashMap<>();
			serviceMap.put("text", me.getKey());
			serviceMap.put("recordMpLog", "false");
			serviceMap.put("description", "");
			serviceMap.put("id", "");
			serviceMap.put("parentId", "");
			serviceMap.put("enable", "true");
			serviceMap.put("fileImport", "false");
			serviceList.add(serviceMap);
		}
		List serviceIdList = new ArrayList<>();
		Map<String, String> serviceNI = new HashMap<>();
		// A new interface is created only when no id was passed and no earlier record exists.
		// Otherwise an existing interface is reused. When a record exists, its id wins over the
		// passed one.
		if (((interfaceId == null) || (interfaceId.equals(""))) && (interfaceObj == null)) {
			// 添加接口
			interfaceId = (String) deployDataAccess.saveOrUpdateInterface(interfaceMap).get("id");
			// 添加服务列表；
			resultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId, serviceList,
					JSONUtil.fromJsonToMap(
							FileReadUtil.readFileWithCl("coreConfig/fixConfig/integration_ServiceDefaultMessageProcessors.json")));
			for (Map m : resultServiceList) {
				serviceNI.put((String) m.get("text"), (String) m.get("id"));
				serviceIdList.add(m.get("id").toString());
			}

		} else {
			if (interfaceObj != null)
				interfaceId = oldInterfaceId;
			resultServiceList = deployDataAccess.findAllServiceList(interfaceId);
			// The stored services are appended to the new ones, so a single saveOrUpdateServices
			// call receives the full list.
			serviceList.addAll(resultServiceList);
			List<Map> newResultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId, serviceList,
					JSONUtil.fromJsonToMap(
							FileReadUtil.readFileWithCl("coreConfig/fixConfig/integration_ServiceDefaultMessageProcessors.json")));
			for (Map m : newResultServiceList) {
				serviceNI.put((String) m.get("text"), (String) m.get("id"));
				serviceIdList.add(m.get("id").toString());
			}
			// The stored interface record replaces the one built above. As a result, interfaceName
			// below comes from the stored text, not from yu_name.
			interfaceMap = deployDataAccess.findIntercaceById(interfaceId);
		}
		// generateConnector reads interfaceName to build connector names. It must be set before
		// any node is generated.
		changedData.put("interfaceName", interfaceMap.get("text"));
		// 添加mp;
		for (Map.Entry<String, Map<String, List<Map<String, String>>>> me : serviceDefs.entrySet()) {
			String serviceName = me.getKey();
			Map<String, List<Map<String, String>>> serviceNodeList = me.getValue();
			// The "normal" list is used without a null check, so each service definition needs
			// one. "exception" and "response" are optional. The prefix for service svcA is
			// "svcA_normal_", and an attribute "url" on the first node is then read from key
			// "svcA_normal_url1".
			saveServiceNode(deployDataAccess, generateServiceNodeList(deployDataAccess, coreDataAccess, businessDataProcess, changedData,
					serviceNodeList.get("normal"), typeAttributes, interfaceId, serviceNI,
					serviceName + "_" + "normal" + "_"), interfaceId, serviceNI.get(serviceName), "normal");
			if (serviceNodeList.get("exception") != null) {
				saveServiceNode(deployDataAccess, generateServiceNodeList(deployDataAccess, coreDataAccess, businessDataProcess, changedData,
						serviceNodeList.get("exception"), typeAttributes, interfaceId, serviceNI,
						serviceName + "_" + "exception" + "_"), interfaceId, serviceNI.get(serviceName), "exception");
			}
			if (serviceNodeList.get("response") != null) {
				saveServiceNode(deployDataAccess, generateServiceNodeList(deployDataAccess, coreDataAccess, businessDataProcess, changedData,
						serviceNodeList.get("response"), typeAttributes, interfaceId, serviceNI,
						serviceName + "_" + "response" + "_"), interfaceId, serviceNI.get(serviceName), "response");
			}

		}
		// 保存简单部署接口相关信息
		Map interfaceServiceMap = new HashMap();
		// The previous "interfaces" entry is replaced by a map from the interface id to the ids
		// returned by this run.
		interfaceServiceMap.put(interfaceId, serviceIdList);
		map.put("interfaces", interfaceServiceMap);
		deployDataAccess.saveOrUpdateSdInterfaceInfo(map);

	}

	// 生成服务节点列表；
	default List<Map<String, Object>> generateServiceNodeList(final IDeployDataAccess deployDataAccess,
			final ICoreDataAccess coreDataAccess, final BusinessDataProcess businessDataProcess, final Map<String, Object> cd,
			final List<Map<String, String>> nodes, final Map<String, Map<String, List<Map<String, Object>>>> gtan,
			final String interfaceId, final Map<String, String> serviceIds, String p_prefix) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (int i = 0; i < nodes.size(); i++) {
			Map<String, String> m = nodes.get(i);
			// Each node needs a bigType that is a key of gtan and a type that is present in that
			// key's map. Otherwise the attribute lookup yields null. The connector field list may
			// be null for types that have no connector entry.
			result.add(generateServiceNode(deployDataAccess, coreDataAccess, businessDataProcess, gtan.get(m.get("bigType")).get(m.get("type").toUpperCase()),
					gtan.get("connector").get(m.get("type").toUpperCase()), cd, interfaceId, serviceIds, m.get("text"),
					m.get("bigType"), m.get("type"), p_prefix, m.get("description"), i + 1));
		}
		return result;
	}

	// 生成服务节点;
	default Map<String, Object> generateServiceNode(final IDeployDataAccess deployDataAccess,
			final ICoreDataAccess coreDataAccess, final BusinessDataProcess businessDataProcess, List<Map<String, Object>> attrs,
			List<Map<String, Object>> configFields, Map<String, Object> cd, String interfaceId,
			Map<String, String> serviceIds, String nodeName, String bigType, String nodetype, String p_prefix, String description, int index) {
		Map<String, Object> m = createMpCommon(coreDataAccess,businessDataProcess, bigType, nodetype, description);
		for (Map<String, Object> attr : attrs) {
			if (attr.get("name").equals("dispatchInterface")) {
				m.put("dispatchInterface", interfaceId);
			} else if (attr.get("name").equals("dispatchService")) {
				// For dispatchService the changed data holds a service name. It is mapped to the
				// saved id through serviceIds, which is keyed by service text, so a later service
				// with the same text wins.
				m.put("dispatchService", serviceIds.get(cd.get(p_prefix + attr.get("name")+index)));
			} else if (attr.get("name").equals("connector_ref")) {
				// generateConnector writes connector_ref, and for Jdbc also queryKey, directly
				// into the node.
				generateConnector(deployDataAccess, m, nodetype, configFields, cd, nodeName, p_prefix, index);
			} else if(cd.get(p_prefix + attr.get("name")+index)!=null) {
				m.put((String)attr.get("name"), cd.get(p_prefix + attr.get("name")+index));
			} else {
				// Skipping the default for queryKey leaves any queryKey written by
				// generateConnector in place.
				if(attr.get("name").equals("queryKey")) {
					continue;
				}else {					
					m.put((String) attr.get("name"), (Object)attr.get("defaultValue"));
				}
			}
		}
		// The text is set last, so nodeName overrides any "text" written earlier, including the
		// one createMpCommon sets for common transformers.
		m.put("text", nodeName);
		return m;
	}

	// 生成公共部署;
	default void generateConnector(final IDeployDataAccess deployDataAccess, Map<String, Object> node, String type,
			List<Map<String, Object>> configFields, Map<String, Object> cd, String nodeName, String p_prefix, int index) {
		IIdentifierGenerator idGenerate = new UUIDHexGenerator();
		Map connectorMap=null;
		List<Map> list = deployDataAccess.findAllPublicDeployList("Connector.json");
		// Example: interface ifA, prefix svcA_normal_, node db1 and type Jdbc give the name
		// "ifA_svcA_normal_db1_Jdbc". A stored connector with that exact text is updated instead
		// of a new one being created.
		String connectText=cd.get("interfaceName")+"_"+p_prefix+nodeName+"_"+type;
		for (Map map : list) {
			if(connectText.equals(map.get("text"))) {
				connectorMap=map;
				break;
			}
		}
		if(connectorMap==null) {			
			connectorMap =new HashMap<>();
			connectorMap.put("text", connectText);
			connectorMap.put("description", "");
			connectorMap.put("bigType", "Connector.json");
			connectorMap.put("smallType", type);
		}
		if (type.equals("Jdbc")) {
			String dataSourceId = (String) cd.get(p_prefix + "dataSourceId" + index);
			connectorMap.put("dataSourceRef", dataSourceId);
			connectorMap.put("transactionPerMessage", "false");
			List<Map> queries = new ArrayList<>();
			Map sqlMap = new HashMap<>();
			String sqlId = (String) idGenerate.generate();
			String insert_sql = (String) cd.get(p_prefix + "insert_sql" + index);
			String update_sql = (String) cd.get(p_prefix + "update_sql" + index);
			String delete_sql = (String) cd.get(p_prefix + "delete_sql" + index);
			String select_sql = (String) cd.get(p_prefix + "select_sql" + index);
			sqlMap.put("id", sqlId);
			// Only the first non-empty statement, in the order insert, update, delete, select, is
			// stored. If all are empty, the single query entry holds only its new id.
			if (!StringUtils.isEmpty(insert_sql)) {
				sqlMap.put("key", "insert_sql");
				sqlMap.put("value", insert_sql);
			} else if (!StringUtils.isEmpty(update_sql)) {
				sqlMap.put("key", "update_sql");
				sqlMap.put("value", update_sql);
			} else if (!StringUtils.isEmpty(delete_sql)) {
				sqlMap.put("key", "delete_sql");
				sqlMap.put("value", delete_sql);
			} else if (!StringUtils.isEmpty(select_sql)) {
				sqlMap.put("key", "select_sql");
				sqlMap.put("value", select_sql);
			}
			queries.add(sqlMap);
			connectorMap.put("queries", JSONUtil.toJson(queries));
			Map result = deployDataAccess.saveOrUpdatePublicDeploy(connectorMap);
			if ((result != null) && (!result.isEmpty())) {
				node.put("connector_ref", result.get("id"));
				// The generated query id becomes the node's queryKey, so the node can refer to the
				// one stored query.
				node.put("queryKey", sqlId);
			}
		} else {
			Map<String, Object> connectorData = new HashMap<>();
			for (Map<String, Object> field : configFields) {
				// A value from the changed data under prefix, name and index wins. Otherwise the
				// field's own "value" is used.
				if(cd.get(p_prefix + field.get("name")+index)!=null) {					
					connectorData.put((String)field.get("name"), cd.get(p_prefix + field.get("name")+index));
				}else {					
					connectorData.put((String) field.get("name"), field.get("value"));
				}
			}
			// For non-Jdbc types the connector data is stored as JSON in the map and the connector is
			// saved; the node is linked only when the save returns a non-empty result.
			connectorMap.put("data", JSONUtil.toJson(connectorData));
			Map result = deployDataAccess.saveOrUpdatePublicDeploy(connectorMap);
			if ((result != null) && (!result.isEmpty())) {
				node.put("connector_ref", result.get("id"));
			}
		}
	}

	default void saveServiceNode(final IDeployDataAccess deployDataAccess, List<Map<String, Object>> lm, String interfaceId,
			String serviceId, String serviceType) {
		for (int i = 0; i < lm.size(); i++) {
			// Nodes are saved in list order under the given service and list type ("normal",
			// "exception" or "response").
			deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, lm.get(i), serviceType);
		}
	}

	default Map<String,Object> createMpCommon(final ICoreDataAccess coreDataAccess, final BusinessDataProcess businessDataProcess, String bigType, String smallType,
			String description) {
		Map<String, Object> map = new HashMap<>();
		map.put("smallType", smallType);
		map.put("enable", "true");
		map.put("simpleMpLog", "false");
		map.put("bigType", bigType);
		map.put("description", description);
		// Ordinary types take their class name and default values from the stored config for
		// bigType and smallType. Common transformers take className and text from their own record
		// and are marked as references.
		if(!"GGPZTransformer".equals(bigType)) {			
			Map mpConfigMap = coreDataAccess.findMpConfigMap(bigType, smallType);
			// The two transformer kinds are chosen by the config: isAlwaysUse equal to "true"
			// gives transformer_au, and anything else gives transformer_unau.
			if ("transformer_au".equalsIgnoreCase(bigType) || "transformer_unau".equalsIgnoreCase(bigType)) {
				if ((mpConfigMap.get("isAlwaysUse") != null) && ((mpConfigMap.get("isAlwaysUse")).equals("true"))) {
					map.put("bigType", "transformer_au");
				} else {
					map.put("bigType", "transformer_unau");
				}
			}
			
			map.put("className", mpConfigMap.get("className"));
			map.put("isRef", "false");
			businessDataProcess.setMpConfigDefaultValue(map, mpConfigMap);
		}else {
			Map ggpzMap = coreDataAccess.getGGTranformerBySmallType(smallType);
			map.put("className", ggpzMap.get("className"));
			map.put("text", ggpzMap.get("text"));
			map.put("isRef", "true");
		}
		return map;
	}
}
