/*
 * Builds combo-box and lookup data for the web UI from the deployment and core data-access
 * services, turning stored record maps into id/text or value/displayField entries. Several list
 * builders put a placeholder entry with an empty id first, so the first option selects nothing.
 * The connector query lookups all read Connector.json and accept a connector's "queries" field
 * either as a list of maps or as its JSON text. findSmallTypeComboboxMap memoizes its results per
 * bigType in the cache field, which it fills inside its synchronized body. setMpConfigDefaultValue
 * writes into the caller's map in place.
 */
package com.vellelia.dee.web.data;

import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.MpRefTypeConstant;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("businessDataProcess")
public class BusinessDataProcess {
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	@Autowired
	private ICoreDataAccess coreDataAccess;
	
	/**
	 * 缓存数据，避免重复从文件中读取数据
	 */
	private Map<String,Map> cache = new HashMap<String,Map>();
	
	public Map<String,Map> getCache() {
		return cache;
	}
	
	public void setCoreDataAccess(ICoreDataAccess coreDataAccess) {
		this.coreDataAccess = coreDataAccess;
	}
	
	/**
	 * A new map is built on each call, so lists that receive it never share one placeholder
	 * instance.
	 */
	private Map defaultComboData(){
		Map delComboData = new HashMap();
		delComboData.put("id", "");
		delComboData.put("text", "请选择");
		return delComboData;
	}
	
	public boolean isPublicType(String type) {
		return MpRefTypeConstant.GGPZ_TYPE.contains(type);
	}
	
	public boolean isFixComboType(String type) {
		return MpRefTypeConstant.FIX_COMBOX_TYPE.contains(type);
	}
	
	public String findComboDisplayText(String type,String value){
		return MpRefTypeConstant.findComboDisplayText(type, value);
	}
	
	public boolean isCascadeComboType(String type) {
		return MpRefTypeConstant.INTERFACE_COMBOX_TYPE.contains(type);
	}
	
	public boolean isWinType(String type) {
		return MpRefTypeConstant.WIN_TYPE.contains(type);
	}
	
	/**
	 * 解析配置项type得到type对应的文件名称
	 * @param type
	 * @return
	 */
	public String parsePublicType(String type){		
		// Only the part before the first underscore names the file, e.g. "Foo_Bar" gives
		// "Foo.json"; a type without an underscore is used whole.
		return type.split("_")[0] + ".json";
	}
	
	/**
	 * The type is either "file" or "file_smallType". For "Foo_Bar", Foo.json is read and only
	 * records whose smallType equals "Bar" ignoring case are kept; for "Foo", every record is
	 * kept.
	 */
	public List<Map> findPublicComboData(String type) {
		String[] sType = type.split("_");
		List<Map> datas = new ArrayList<Map>();
		datas.add(defaultComboData());
		// Three or more underscore-separated parts are rejected, although the placeholder has
		// already been added to the discarded list.
		if(sType.length>2)
			throw new RuntimeException("不存在公共配置的类型为["+type+"]的数据");
		List<Map> pdList = deployDataAccess.findAllPublicDeployList(sType[0] + ".json");
		for(Map map : pdList) {
			Map comboMap = new HashMap();
			comboMap.put("id", map.get("id"));
			comboMap.put("text", map.get("text"));
			if(sType.length==2){
				// equalsIgnoreCase returns false for a null argument, so records without a
				// smallType are dropped when a small type is requested.
				if(sType[1].equalsIgnoreCase((String) map.get("smallType"))){
					datas.add(comboMap);
				}				
			}
			else{//sType.length==1
				datas.add(comboMap);				
			}		
		}
		return datas;
	}
	
	/**
	 * Returns every query of each connector that contains the given query id, not just the
	 * matching query. If several connectors contain it, all their queries are appended after the
	 * single placeholder.
	 */
	public List findJDBCQueryListByQueryID(String queryID){
		List<Map> list = deployDataAccess.findPublicDeployList("Connector.json");
		List<Map> datas = new ArrayList<Map>();
		datas.add(defaultComboData());
		for(Map map : list) {
			if (map.get("queries") != null) {
				List<Map> queryList = map.get("queries") instanceof String
						? JSONUtil.fromJson((String) map.get("queries"), List.class) : (List<Map>) map.get("queries");
				boolean isInThisConnector = false;
				for (Map queryMap : queryList) {
					if (queryMap.get("id").equals(queryID)) {
						isInThisConnector = true;
						break;
					}
				}
				if (isInThisConnector) {
					for (Map queryMap : queryList) {
						Map comboMap = new HashMap();
						comboMap.put("id", queryMap.get("id"));
						comboMap.put("text", queryMap.get("key"));
						datas.add(comboMap);
					}
				}
			}
		}
		return datas;
	}
	
	/**
	 * Returns the first query whose id matches, scanning connectors and then queries in list
	 * order, or null when none matches.
	 */
	public Map findJDBCQueryMapByQueryID(String queryID){
		List<Map> list = deployDataAccess.findPublicDeployList("Connector.json");
		for(Map map : list) {
			if (map.get("queries") != null) {
				// the console keeps a connector's queries as a list, the wizards as its JSON text
				List<Map> queryList = map.get("queries") instanceof String
						? JSONUtil.fromJson((String) map.get("queries"), List.class) : (List<Map>) map.get("queries");
				for (Map queryMap : queryList) {
					if (queryMap.get("id").equals(queryID)) {
						return queryMap;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * An unknown connector id gives an empty list, while a known connector with no queries gives
	 * null.
	 */
	public List findJDBCQueryListByConnectorID(String id){
		List<Map> list = deployDataAccess.findPublicDeployList("Connector.json");
		for(int i=0;i<list.size();i++){
			if(list.get(i).get("id").equals(id)){
				Object queries = list.get(i).get("queries");
				return queries instanceof String ? JSONUtil.fromJson((String) queries, List.class) : (List) queries;
			}
		}
		return new ArrayList();
	}
	
	/**
	 * Stops at the first connector with this id, so later duplicates are ignored. Each query
	 * becomes an entry whose text is taken from its "key" field.
	 */
	public List findJDBCQueryComboListByConnectorID(String id){
		List<Map> datas = new ArrayList<Map>();
		datas.add(defaultComboData());
		List<Map> list = deployDataAccess.findPublicDeployList("Connector.json");
		for(int i=0;i<list.size();i++){
			if(list.get(i).get("id").equals(id)){					
				if(list.get(i).get("queries")!=null){
					Object stored = list.get(i).get("queries");
					List<Map> queries = stored instanceof String ? JSONUtil.fromJson((String) stored, List.class) : (List) stored;
					for(Map queryMap:queries){
						Map comboMap = new HashMap();
						comboMap.put("id", queryMap.get("id"));
						comboMap.put("text", queryMap.get("key"));
						datas.add(comboMap);
					}
				}
				break;
			}
		}
		return datas;
	}
	/**
	 * Connectors are matched by their display text here, not by id.
	 */
	public String findJDBCQueryJSONByConnectorText(String text){
		List<Map> list = deployDataAccess.findPublicDeployList("Connector.json");
		for(int i=0;i<list.size();i++){
			if(list.get(i).get("text").equals(text)){
				// Unlike the id lookups, this returns queries as a JSON string, which
				// findJDBCQueryListByConnectorText then parses.
				Object queries = list.get(i).get("queries");
				// A null field stays null, text passes through unchanged and a list is serialized,
				// so callers get JSON text or null.
				return queries == null || queries instanceof String ? (String) queries : JSONUtil.toJson(queries);
			}
		}
		return null;
	}
	/**
	 * The argument is compared against connector text. The result is null when no connector
	 * matches or the matching one has no queries.
	 */
	public List findJDBCQueryListByConnectorText(String id){
		String jdbcQuery = findJDBCQueryJSONByConnectorText(id);
		if(jdbcQuery==null) return null;
		return JSONUtil.fromJson(jdbcQuery, List.class);
	}
	
	public void setDeployDataAccess(IDeployDataAccess deployDataAccess) {
		this.deployDataAccess = deployDataAccess;
	}

	public String findSmallTypeComboboxJson(String bigType) {
		return JSONUtil.toJson(findSmallTypeComboboxMap(bigType));
	}

	/**
	 * A cached bigType returns the same map instance each time. Both transformer branches return
	 * before the cache is written, so they re-read the transformer list on every call. Custom
	 * templates are also left out of the cache.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Map findSmallTypeComboboxMap(String bigType) {
		Map result = new HashMap();
		if(this.cache==null){
			this.cache=new HashMap<String,Map>();
		}
		if (this.cache.containsKey(bigType)) {
			result = this.cache.get(bigType);
		} else {
			List comboboxList = new ArrayList();
			List<Map> dataList = null;
			if ("inbound".equals(bigType)) {
				dataList = coreDataAccess.allIEPSList();
			} else if ("outbound".equals(bigType)) {
				dataList = coreDataAccess.allOEPSList();
			} else if("transformer_au".equals(bigType)){//转换器，总是使用
				dataList = coreDataAccess.allTransformerSList();
				for(int i=0;i<dataList.size();i++){
					Map m = (Map) dataList.get(i);
					String isAlwaysUse = (String)m.get("isAlwaysUse");
					if("true".equals(isAlwaysUse)){						
						// The argument's static type is Map, so this resolves to the private Map
						// overload rather than recursing into this method.
						comboboxList.add(findSmallTypeComboboxMap(dataList.get(i)));
					}
				}
				result.put("root", comboboxList);
				return result;
			} else if("transformer_unau".equals(bigType)){//转换器，不是总是使用
				// A record whose isAlwaysUse is missing or anything other than "true" lands in
				// this list, so the two transformer lists split the records between them.
				dataList = coreDataAccess.allTransformerSList();
				for(int i=0;i<dataList.size();i++){
					Map m = (Map) dataList.get(i);
					String isAlwaysUse = (String)m.get("isAlwaysUse");
					if(!"true".equals(isAlwaysUse)){
						comboboxList.add(findSmallTypeComboboxMap(dataList.get(i)));
					}
				}
				result.put("root", comboboxList);
				return result;
			}else if ("GGPZTransformer".equals(bigType)){
				dataList = deployDataAccess.findAllPublicDeployList("coreConfig/commonTransformerConfig/commonTransformer.json");
			}else if ("custemtemplate".equals(bigType)){
				dataList = deployDataAccess.findCustemProcessTemplateList();
			}else if ("standardtemplate".equals(bigType)){
				String json  = coreDataAccess.findStandardProcessTemplateJson();
				dataList = JSONUtil.fromJson(json, List.class);
			}
			// Templates map id and name to value and displayField. The other sources go through
			// the private converter, which reads text, type and smallType instead.
			if("custemtemplate".equals(bigType) || "standardtemplate".equals(bigType)){
				for (int i = 0; i < dataList.size(); i++) {
					Map comboboxItem = new HashMap();
					comboboxItem.put("value", dataList.get(i).get("id"));
					comboboxItem.put("displayField", dataList.get(i).get("name"));
					comboboxList.add(comboboxItem);
				}
			}
			else{
				for (int i = 0; i < dataList.size(); i++) {
					comboboxList.add(findSmallTypeComboboxMap(dataList.get(i)));
				}
			}
			result.put("root", comboboxList);
			// Custom templates are skipped, so changes to them show up on the next call.
			if(!"custemtemplate".equals(bigType)){
				this.cache.put(bigType, result);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private Map findSmallTypeComboboxMap(Map sourceMap) {
		Map comboboxItem = new HashMap();
		if(sourceMap.get("type")!=null && !"".equals(sourceMap.get("type"))){
			comboboxItem.put("value", sourceMap.get("type"));
		}else{
			comboboxItem.put("value", sourceMap.get("smallType"));
		}
		comboboxItem.put("smallType", sourceMap.get("smallType"));
		comboboxItem.put("displayField", sourceMap.get("text"));
		comboboxItem.put("className", sourceMap.get("className"));
		comboboxItem.put("description", sourceMap.get("description"));
		return comboboxItem;
	}

	@SuppressWarnings("unchecked")
	public String findSimpleComboboxJson(List sourceList) {
		return JSONUtil.toJson(findSimpleComboboxMap(sourceList));
	}
	
	@SuppressWarnings("unchecked")
	public Map findSimpleComboboxMap(List<Map> sourceList) {
		List connectorComboboxList = new ArrayList();
		for (int i = 0; i < sourceList.size(); i++) {
			Map item = sourceList.get(i);
			Map connectorComboboxItem = new HashMap();
			connectorComboboxItem.put("displayField", item.get("text"));
			connectorComboboxItem.put("value", item.get("id"));
			// A missing or empty description becomes the plain text; otherwise text "A" with
			// description "B" gives "A(B)".
			if(item.get("description")==null || "".equals(item.get("description"))){
				connectorComboboxItem.put("description", item.get("text"));				
			}
			else{
				connectorComboboxItem.put("description", item.get("text") + "(" + item.get("description") + ")");
			}
			connectorComboboxList.add(connectorComboboxItem);
		}
		Map result = new HashMap();
		result.put("root", connectorComboboxList);
		return result;
	}
	
	/**
	 * Maps the flow type codes normal, exception and response to their Chinese labels. Any other
	 * input, including null, is returned unchanged; convertFMTYPEToEN is its inverse.
	 */
	public String convertFMTYPEToZH(String str){
		if("normal".equals(str))
			str = "正常流程";
		else if("exception".equals(str))
			str = "异常流程";
		else if("response".equals(str))
			str = "响应流程";
		return str;
	}
	
	public String convertFMTYPEToEN(String str){
		if("正常流程".equals(str))
			str = "normal";
		else if("异常流程".equals(str))
			str = "exception";
		else if("响应流程".equals(str))
			str = "response";
		return str;
		
	}
	
	/**
	 * Only "dispatchInterface", ignoring case, loads data; any other type yields a list holding
	 * just the placeholder.
	 */
	public List<Map> findCascadeOneComboData(String type){
		List<Map> datas = new ArrayList<Map>();
		datas.add(defaultComboData());		
		List<Map> pdList = new ArrayList<Map>();
		if(type.equalsIgnoreCase("dispatchInterface")){
			pdList = deployDataAccess.findAllInterfaceList();
		}
		for(Map map : pdList) {
			Map comboMap = new HashMap();
			comboMap.put("id", map.get("id"));
			comboMap.put("text", map.get("text"));
			datas.add(comboMap);
		}		
		return datas;
	}
	
	/**
	 * Returns null for any type other than "dispatchInterface".
	 */
	public Map getCascadeOneMapData(String id, String type){
		Map map = null;
		if(type.equalsIgnoreCase("dispatchInterface")){
			map = deployDataAccess.findIntercaceById(id);
		}
		return map;
	}
	
	/**
	 * Scans the services of every interface, fetching each interface's service list in turn, and
	 * returns the first service with a matching id.
	 */
	public Map getCascadeTwoMapData(String id, String type){
		if(type.equalsIgnoreCase("dispatchService")){
			List<Map> list = deployDataAccess.findAllInterfaceList();
			for(Map map:list){
				List<Map> serviceList = deployDataAccess.findAllServiceList((String)map.get("id"));
				for(Map serviceMap:serviceList){
					if(serviceMap.get("id").equals(id)){
						return serviceMap;
					}
				}		
			}
		}
		return null;
	}
	
	/**
	 * Here id is an interface id and name selects the mode. A service is listed only when its
	 * first "normal" message processor has a smallType contained, ignoring case, in type; e.g.
	 * type "dbInbound" keeps smallType "DB".
	 */
	public List findCascadeTwoComboData(String id,String type, String name) {
		List<Map> datas = new ArrayList<Map>();
		datas.add(defaultComboData());		
		if(name.equalsIgnoreCase("dispatchInterface")){
			List<Map> list = deployDataAccess.findAllServiceList(id);
			List allMessageProcessor = null;
			for(Map map:list){
				allMessageProcessor = deployDataAccess.findMessageProcessorList(id,(String)map.get("id"),"normal");
				if((allMessageProcessor == null) ||(allMessageProcessor.size()<=0)) continue;
				Object smallType = ((Map)allMessageProcessor.get(0)).get("smallType");
				if((smallType==null) || (!type.toLowerCase().contains(smallType.toString().toLowerCase()))) continue;
				Map comboMap = new HashMap();
				comboMap.put("id", map.get("id"));
				comboMap.put("text", map.get("text"));
				datas.add(comboMap);
			}	
		}
		return datas;
	}
	
	/**
	 * 设置组件 MpConfig到Map中，功能如下：
	 * 1.如果Map中已有对应的MpConfig中的某个属性，则不重置
	 * 2.如果Map中没有对应的MpConfig中的某个属性，则用MpConfig中的属性的默认值进行设置
	 * 3.输出Map中还要增加一个参数列表:paramNames
	 */
	public void setMpConfigDefaultValue(Map mpMap, Map mpConfigMap){
		if(mpConfigMap!=null){
			List attrs = (List<Map>)mpConfigMap.get("attr");
			List dsNames = new ArrayList();//该算法需要支持多个数据源
			List params = new ArrayList();			
			for(int i=0;i<attrs.size();i++){
				Map attr = (Map)attrs.get(i);
				String type = (String)attr.get("type");
				Object defaultValue = attr.get("defaultValue");
				String name = (String)attr.get("name");
				String[] ps = new String[2];
				ps[0] = name; ps[1] = type;
				params.add(ps);				
				if("comboxBoolean".equalsIgnoreCase(type)){
					// Boolean defaults given as the labels 是/否 are stored as "true"/"false".
					if("是".equals(defaultValue)) defaultValue = "true";
					else if("否".equals(defaultValue)) defaultValue = "false";
				}				
				// Placeholder defaults are never copied. A null default passes these checks and is
				// stored when the name is absent.
				if(!("".equals(defaultValue))&&!("请选择".equals(defaultValue))&&!("点此编辑".equals(defaultValue))){					
					if(!mpMap.containsKey(name)){//param仅仅在mpMap的attr里没有给定参数的情况下才会存在。
						mpMap.put(name,defaultValue);
					}
				}
				if("DataSource".equalsIgnoreCase(type)) dsNames.add(name);
			}
			// Each entry is a two-element array {name, type} in attr order, and the same list is
			// also stored as JSON text.
			mpMap.put("paramNames", params);
			mpMap.put("paramNamesJson", JSONUtil.toJson(params));
			// The key is always written, holding null when no attribute has the DataSource type,
			// so a value left by an earlier call is overwritten.
			if(dsNames.size()>0){
				mpMap.put("dataSourceNames", dsNames);	
			}
			else{
				mpMap.put("dataSourceNames", null);	
			}
		}
	}

}
