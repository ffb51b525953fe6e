/*
 * Builds the configuration map for each kind of pipeline step that a simple deployment assembles,
 * with one factory method per step kind. Every method first calls the inherited createMpCommon,
 * which seeds smallType, bigType, enable "true", simpleMpLog and isRef. For non-reference steps it
 * then adds className and defaults from the step config found by bigType and smallType, and it
 * rewrites either transformer bigType to transformer_au or transformer_unau according to that
 * config's isAlwaysUse. Each method then adds or overwrites its own keys, usually a text label
 * ending in "_" plus serviceName, and returns the raw HashMap. The factory holds no state of its
 * own beyond the two collaborators passed to the superclass.
 */
package com.vellelia.dee.web.simpleDeploy.mpFactory;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.List;
import java.util.Map;

public class SimpleMpFactory extends AbstractMpFactory {

	/**
	 * Both collaborators are stored by the superclass, and every map built here reaches them
	 * through createMpCommon.
	 */
	public SimpleMpFactory(BusinessDataProcess businessDataProcess,
			ICoreDataAccess coreDataAccess){
		super(businessDataProcess,coreDataAccess);
	}
	
	public Map createHttpInbound(String serviceName,String bigType,
			String smallType,String path,String simpleMpLog) {
		// Text is put after the common step, so this label replaces any text the config defaults
		// may carry; the same order holds in every method below.
		Map map = createMpCommon(bigType, smallType, false,simpleMpLog);
		map.put("text","http数据入口_"+serviceName);
		map.put("request_channel", path);
		return map;
	}

	public Map createVMInbound(String serviceName, String bigType,
			String smallType, String path,String simpleMpLog) {
		Map map = createMpCommon(bigType, smallType, false,simpleMpLog);
		map.put("text","vm数据入口_"+serviceName);
		map.put("request_channel", path);
		return map;
	}

	public Map createHttpRequestToValue(String serviceName, String bigType,
			String smallType, String xstream,String simpleMpLog) {
		Map map = createMpCommon(bigType, smallType, false,simpleMpLog);
		map.put("text","获取http参数_"+serviceName);
		map.put("xstream", xstream);
		return map;
	}

	public Map createSmooksMp(String serviceName, String bigType,
			String smallType, String configData, String returnJavaBeanId,String simpleMpLog) {
		Map map = createMpCommon(bigType, smallType, false,simpleMpLog);
		map.put("text","smooks解析_"+serviceName);
		map.put("configData", configData);
		map.put("javaResultBeanId", returnJavaBeanId);
		return map;
	}
	
	/**
	 * Throws NullPointerException when tablePath is null, because indexOf is called on it before
	 * anything else.
	 */
	public Map createFixFieldMp(String serviceName,String bigType,String smallType,String tablePath,List fixFields,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		
		map.put("tablePath",tablePath);
		
		// Drops everything up to the first slash and turns the remaining slashes into dashes. For
		// example, tablePath "order/items/line" gives textPrefix "items/line" and text
		// "items-line_固定字段设置_svc".
		String textPrefix = tablePath;
		if(tablePath.indexOf("/")>-1){
			textPrefix = tablePath.substring(tablePath.indexOf("/")+1);
		}
		
		map.put("text",(textPrefix+"_固定字段设置_"+serviceName).replace("/", "-"));
		// The list is stored as a JSON string, not as the List object.
		map.put("fixFields",JSONUtil.toJson(fixFields));
		return map;
	}
	
	public Map createFieldValueLookUpMp(String serviceName,String bigType,
			String smallType,String tablePath,String selectQuery,String dataSourceId,
			String fieldKey,String simpleMpLog){
		
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","查询字典字段"+fieldKey+"_"+serviceName);
		
		map.put("ds",dataSourceId);
		map.put("tablePath",tablePath);
		map.put("query",selectQuery);
		// The flags are strings "false" and "true", not Booleans, as in the subField overload
		// further down.
		map.put("holdError", "false");
		map.put("holdWarn", "true");
		
		return map;
	}
	
	public Map createDispatchVMWithSimpleSelect(String serviceName,String bigType,String smallType,String interfaceId,String serviceId,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","循环分发单条数据到VM服务_"+serviceName);
		
		map.put("dispatchInterface",interfaceId);
		map.put("dispatchService",serviceId);
		// useList is hard-coded to "true" for every dispatch step built here.
		map.put("useList","true");
		
		return map;
	}
	
	public Map createJdbcInbound(String serviceName,String bigType,String smallType,String connector_ref,String queryKey,Long pollingFrequency,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","查询数据库中间表_"+serviceName);
		
		map.put("connector_ref",connector_ref);
		map.put("queryKey",queryKey);
		// The Long is stored as passed, so a null pollingFrequency becomes a null value under that
		// key.
		map.put("pollingFrequency",pollingFrequency);
		
		return map;
	}
	
	public Map createOgnlTransformer(String serviceName,String bigType,String smallType,String expression,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","获取请求数据_"+serviceName);
		
		map.put("expression",expression);
		
		return map;
	}
	
	public Map createXlsToListOrMapSimple(String serviceName,String bigType,String smallType,String deployMapping,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","解析Excel数据_"+serviceName);
		
		map.put("deployMapping",deployMapping);
		
		return map;
	}
	
	public Map createBeanToMap(String serviceName,String bigType,String smallType,String isFilterNullFields,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","Bean转换成Map_"+serviceName);
		
		map.put("isFilterNullFields",isFilterNullFields);
		
		return map;
	}
	
	public Map createGroup(String serviceName,String bigType,String smallType,String fields,String subField,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","对数据进行头明细分组_"+serviceName);
		
		// Source and target both point at the current message; maxSize is stored as Integer 0,
		// while the other values are strings.
		map.put("source","current");
		map.put("target","current");
		map.put("fields",fields);
		map.put("subField",subField);
		map.put("maxSize",0);
		
		return map;
	}
	
	public Map createIgnoreCaseListOfMap(String serviceName,String bigType,String smallType,String isIgnoreCase,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","使消息忽略大小写_"+serviceName);
		map.put("isIgnoreCase",isIgnoreCase);
		return map;
	}
	
	/**
	 * Validation runs before the map is filled, so a bad pair throws and no map is returned; the
	 * maps inside lm are also modified in place.
	 */
	public Map createMapkeyMapping(String serviceName,String bigType,String smallType,List<Map> lm,String simpleMpLog) throws Exception{
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","字段映射_"+serviceName);
		map.put("fieldExpression",mapKeyMappingToJson(lm));
		map.put("source","current");
		map.put("target","current");
		return map;
	}
	
	
	
	/**
	 * Checks each source/target pair of dotted field paths, adds the derived keys three and five
	 * to the entry, and serializes the whole list. Each entry must carry String values under one
	 * and two, or the casts and indexOf calls throw.
	 */
	private String mapKeyMappingToJson(List<Map> lm) throws Exception{
		int size = lm.size();
		for(int i=0;i<size;i++){
			Map m = lm.get(i);
			String one = (String)m.get("one");
			String two = (String)m.get("two");
			
			// Rejects a target more than one level deeper than the source. For example, one "code"
			// with two "a.b.c" throws, and one "h.code" with two "h.x.y.z" throws because 4 - 2 =
			// 2.
			if(one.indexOf(".") == -1 && two.split("\\.").length>2 ||
					two.split("\\.").length - one.split("\\.").length > 1){
				throw new Exception("源字段["+one+"]和目标字段["+two+"]不能跨度超过两层!");
			}
			
			if(one.indexOf(".") != -1){
				int osize = one.split("\\.").length;
				int tsize = two.split("\\.").length;
				
				// Paths of equal depth must share the same parent. For example, "h.d1.f" and
				// "h.d2.g" have parents "h.d1" and "h.d2", so they throw.
				if(osize == tsize && !one.substring(0,one.lastIndexOf(".")).equals(two.substring(0,two.lastIndexOf(".")))){
					throw new Exception("源字段["+one+"]和目标字段["+two+"]同层不同明细间不能相互映射!");
				}
				// With different depths, the source parent must prefix the target. For example,
				// one "a.b" with two "a.c.d" compares "a" with "a" and passes.
				if(osize != tsize && !one.substring(0,one.lastIndexOf(".")).equals(two.substring(0,one.lastIndexOf(".")))){
					throw new Exception("源字段["+one+"]和目标字段["+two+"]不是上下级关系不能映射!");
				}
				
				
				// Blocks mapping a path into its own child. For example, one "a.b" with two
				// "a.b.x" has the target parent "a.b" equal to the source, so it throws.
				if(osize != tsize && one.equals(two.substring(0,two.lastIndexOf(".")))){
					throw new Exception("源字段["+one+"]和目标字段["+two+"]不能循环嵌套映射!");
				}
			}
			
			//源的层级和目标层级不相同时视为多类映射
			if((one.indexOf(".") == -1 && two.split("\\.").length>2) ||
					one.split("\\.").length!=two.split("\\.").length){
				// For example, one "name" with two "lines.name" has 1 versus 2 segments, so three
				// is "1"; "h.a" with "h.b" has equal depth, so three is "0".
				m.put("three", "1");
			}else{
				m.put("three", "0");
			}
			
			if(one.indexOf(".")!=-1){
				// five holds the source's last segment. For example, "head.code" gives "code", and
				// an undotted name is kept whole.
				m.put("five",one.substring(one.lastIndexOf(".")+1));
			}else{
				m.put("five",one);
			}
		}
		// The JSON includes the added three and five keys, along with whatever else each entry
		// held.
		return JSONUtil.toJson(lm);
	}

	
	public Map createCommonMp(String serviceName,String bigType,
			String smallType,String simpleMpLog){
		// isRef true makes the common step fetch className and text from the shared transformer
		// record for smallType instead of from the step config.
		Map map = createMpCommon(bigType,smallType,true,simpleMpLog);
		return map;
	}
	
	public Map createFieldMapping(String serviceName,String bigType,
			String smallType,String needMappingField,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("needMappingField",needMappingField);
		map.put("text","字段映射_"+serviceName);
		return map;
	}

	
	public Map createListMapToXls(String serviceName,String bigType,
			String smallType,String sheetName,String sheetStartLine,
			String sheetTitle,String excelType,String colNames,
			String recordMpLog){
		Map map = createMpCommon(bigType,smallType,false,recordMpLog);
		map.put("text","生成Excel的文件流_"+serviceName);
		map.put("sheetName",sheetName);
		// Both numeric fields are parsed to Integer; a null or non-numeric string throws
		// NumberFormatException. For example, "2" becomes 2.
		map.put("sheetStartLine",Integer.parseInt(sheetStartLine));
		map.put("sheetTitle",Integer.parseInt(sheetTitle));
		map.put("excelType",excelType);
		map.put("colNames",colNames);
		return map;
	}
	
	public Map createFileOutbound(String serviceName,String bigType,String smallType,String path,String outputPattern,String fileSubdir,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","生成文件_"+serviceName);
		
		map.put("path",path);
		map.put("outputPattern_expression",outputPattern);
		// Removes any outputPattern entry the common step may have added, so the pattern is
		// carried only under outputPattern_expression.
		map.remove("outputPattern");
		
		return map;
	}

	
	public Map createExecuteSQLSimple(String serviceName,String bigType,
			String smallType,String queries,String ds,String resultIndexOf,
			String ignoreSQLError,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","执行sql_"+serviceName);
		map.put("queries",queries);
		map.put("ds",ds);
		map.put("resultIndexOf",resultIndexOf);
		map.put("ignoreSQLError",ignoreSQLError);
		return map;
	}

	
	public Map createCollectionToXmlWithFreemarkerTemplate(
			String serviceName, String bigType, String smallType,
			String freeMarkerTemplate,String simpleMpLog) {
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","生成XML格式数据_"+serviceName);
		
		map.put("freeMarkerTemplate",freeMarkerTemplate);
		// Encoding is fixed at "UTF-8" whatever the template is.
		map.put("encoding","UTF-8");
		return map;
	}

	
	public Map createFtpOutbound(String serviceName, String bigType,
			String smallType, String cid, String outputPattern,String simpleMpLog) {
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","生成文件到FTP服务器_"+serviceName);
		map.put("outputPattern",outputPattern);
		map.put("connector_ref",cid);
		// The remote directory is fixed at the root "/", with no parameter to change it.
		map.put("remote_directory","/");
		return map;
	}

	
	public Map createFieldToStringAndFormatDate(String serviceName,
			String bigType, String smallType, String formatFileds,String simpleMpLog) {
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","转换为String及格式化日期_"+serviceName);
		map.put("formatFiledsXml",formatFileds);
		return map;
	}
	
	public Map createCheckCanUpdateStatus(String serviceName,String bigType,String smallType,String statusCanUpdate,String primaryKeys,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","检查单据状态是否为可更新状态_"+serviceName);
		map.put("statusCanUpdate",statusCanUpdate);
		map.put("primaryKeys",primaryKeys);
		return map;
	}
	
	public Map createGroovyScript(String serviceName,String bigType,String smallType,String scriptContent,String name,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text",name+"_"+serviceName);
		map.put("scriptContent",scriptContent);
		return map;
	}
	
	public Map createCheckFieldEmpty(String serviceName,String bigType,String smallType,String notAllowblankFiledsXml,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","检查为空字段_"+serviceName);
		map.put("notAllowblankFiledsXml",notAllowblankFiledsXml);
		return map;
	}
	
	public Map createYigo2OutboundMp(String serviceName,String bigType,String smallType,String yigoUrl,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","发送数据到Yigo系统_"+serviceName);
		map.put("yigoUrl",yigoUrl);
		// Both timeouts are stored as Integer, while the two flags below are the strings "true".
		map.put("connectTimeout",3000);
		map.put("readTimeout",30000);
		map.put("isThrowException","true");
		map.put("isInTransaction","true");
		return map;
	}
	
	public Map createFieldValueLookUpMp(String serviceName,String bigType,
			String smallType,String tablePath,String selectQuery,String dataSourceId,
			String fieldKey,String subField,String simpleMpLog){
		
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","查询明细表数据"+fieldKey+"_"+serviceName);
		
		map.put("ds",dataSourceId);
		map.put("tablePath",tablePath);
		map.put("query",selectQuery);
		map.put("subField",subField);
		map.put("holdError", "false");
		map.put("holdWarn", "true");
		
		return map;
	}
	
	
	
	public Map createJDBCInbound(String serviceName,String bigType,String smallType,String connectorId,String sqlId,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text","查询数据库表数据_"+serviceName);
		map.put("connector_ref",connectorId);
		map.put("queryKey",sqlId);
		// pollingFrequency is a fixed Integer 100000 here, unlike createJdbcInbound, which stores
		// the Long it is given.
		map.put("pollingFrequency",100000);
		map.put("encoding","UTF-8");
		return map;
	}
	
	
	
	public Map createJDBCOutbound(String serviceName,String bigType,String smallType,String connectorId,String sqlId,String transaction,String text,String simpleMpLog){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text",text+"_"+serviceName);
		map.put("connector_ref",connectorId);
		map.put("queryKey",sqlId);
		// A null transaction leaves the key out, so no transaction entry is added by this method.
		if(transaction != null){
			map.put("transaction",transaction);
		}
		return map;
	}
	
	public Map createJDBCOutbound(String serviceName,String bigType,String smallType,String connectorId,String sqlId,String transaction,String text,String simpleMpLog,boolean isXaTransaction){
		Map map = createMpCommon(bigType,smallType,false,simpleMpLog);
		map.put("text",text+"_"+serviceName);
		map.put("connector_ref",connectorId);
		map.put("queryKey",sqlId);
		if(transaction != null){
			// The same transaction value goes under xaTransaction or under transaction, never
			// both; a null value adds neither key.
			if(isXaTransaction){
				map.put("xaTransaction",transaction);
			}else{
				map.put("transaction",transaction);
			}
		}
		return map;
	}

}
