/*
 * Configures a three-service pipeline. The first service takes JSON records from a channel and
 * stores each one in a staging table. The second reads unprocessed rows from that table and hands
 * them to the third, which sends each one to an ERP endpoint and writes the outcome back to the
 * row. interfaceService returns the node layout: for each service prefix (mis, mid, mii) and layer
 * (normal, response), an ordered list of node descriptors. changeData returns the matching flat
 * parameter map, whose keys join prefix, layer, parameter name and the node's 1-based position in
 * that list. The two methods share no state and can be called in any order.
 */
package com.vellelia.dee.web.newSimpleDeploy.impl;

import com.vellelia.dee.web.newSimpleDeploy.YU_Interface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, so one instance can build settings for any number of yuName values.
 */
public class Http_Json2ErpImpl implements YU_Interface{

	/**
	 * 方法描述：获取更改的组件参数
	 * 改动信息：重载
	 */
	@Override
	public Map<String, Object> changeData(String yuName,Map<String, Object> qdData) {
		//数据源id
		String dataSourceId = (String) qdData.get("dataSourceId");
		//erp_url
		String erp_url = (String) qdData.get("erp_url");
		//erp_formKey
		String erp_formKey = (String) qdData.get("erp_formKey");
		//operation
		String operation = (String) qdData.get("operation");
		//接收表名
		String tableName = (String) qdData.get("tableName");
		
		// Values read from qdData are stored unchanged, so a missing key puts null into the map,
		// and a non-String value fails the casts above with ClassCastException.
		Map<String, Object> m = new HashMap<String, Object>();
		// Channel names are built from yuName so each deployment gets its own; for example, yuName
		// "order" gives orderMultiInvoke_Save here and orderMultiInvoke_saveforerp for mii.
		m.put("mis_normal_request_channel1", yuName+"MultiInvoke_Save");
		
		m.put("mis_normal_expression2", "bokedee_request_body");
		m.put("mis_normal_direction3", "false");
		m.put("mis_normal_encoding3", "UTF-8");
		m.put("mis_normal_toMap3", "false");
		
		// Groovy script for the fourth mis node. It expects payload to be a list of maps and turns
		// each map into a row: a fresh UUID hex IndexField, plus the map re-serialized to JSON,
		// UTF-8 encoded and bound as a BLOB. The Jdbc node reads these rows through its
		// map-payload placeholders.
		m.put("mis_normal_scriptContent4", 
				  "import com.vellelia.himalaya.util.id.UUIDHexGenerator;\r\n"
				+ "import com.vellelia.himalaya.util.id.IIdentifierGenerator;\r\n"
				+ "import org.springframework.jdbc.core.SqlParameterValue;\r\n"
				+ "import org.springframework.jdbc.core.support.SqlLobValue;\r\n"
				+ "import com.vellelia.dee.web.util.json.JSONUtil;\r\n"
				+ "import java.sql.Types;\r\n"
				+ "import com.vellelia.dee.web.deploy.constant.ProcessConstant;\r\n"
				+ "List newlist = new ArrayList();\r\n"
				+ "for (int i = 0; i < payload.size(); i++)\r\n"
				+ "{\r\n"
				+ "    IIdentifierGenerator idGenerate = new UUIDHexGenerator()\r\n"
				+ "    Map m = payload.get(i);\r\n"
				+ "    Map nm = new HashMap();\r\n"
				+ "    nm.put(\"IndexField\", (String) idGenerate.generate());\r\n"
				+ "    nm.put(\"JsonString\", new SqlParameterValue(Types.BLOB, new SqlLobValue(JSONUtil.toJson(m).getBytes(ProcessConstant.UTF8))));\r\n"
				+ "    newlist.add(nm);\r\n"
				+ "}\r\n"
				+ "return newlist;");
		m.put("mis_normal_connector_ref5", "");
		// The insert sets only IndexField and JsonString, so the table must default executeflag to
		// 0 for the mid select to pick the rows up. It also needs the EXECUTEINFO column that the
		// mii script updates.
		m.put("mis_normal_insert_sql5", "insert into "+tableName+"(IndexField,JsonString)"
				+ "values(#[map-payload:IndexField],#[map-payload:JsonString])");
		m.put("mis_normal_dataSourceId5", dataSourceId);
		
		// Reply to the mis caller: code "s" with a fixed success message when no
		// bokedee_error_info inbound property is set, otherwise code "e" with that property's
		// value as msg.
		m.put("mis_response_scriptContent1",
				  "Map responseMap = new HashMap();\r\n"
				+ "if (message.getInboundProperty(\"bokedee_error_info\") == null)\r\n"
				+ "{\r\n"
				+ "    responseMap.put(\"code\", \"s\");\r\n"
				+ "    responseMap.put(\"msg\", \"接收成功\");\r\n"
				+ "}\r\n"
				+ "else\r\n"
				+ "{\r\n"
				+ "    responseMap.put(\"code\", \"e\");\r\n"
				+ "    responseMap.put(\"msg\", message.getInboundProperty(\"bokedee_error_info\"));\r\n"
				+ "}\r\n"
				+ "return responseMap;");
		m.put("mis_response_direction2", "true");
		m.put("mis_response_encoding2", "UTF-8");
		m.put("mis_response_toMap2", "false");
		
		m.put("mid_normal_connector_ref1", "");
		// Only rows with executeflag 0 are read. The mii response script sets the flag to 1 or 2,
		// so a row is not selected again once its ERP call has been handled.
		m.put("mid_normal_select_sql1", "select INDEXFIELD,JSONSTRING from "+tableName+" where executeflag = 0");
		m.put("mid_normal_dataSourceId1", dataSourceId);
		m.put("mid_normal_dispatchInterface2", "");

		// Selected rows are dispatched to the service named mii, the third service described by
		// interfaceService.
		m.put("mid_normal_dispatchService2", "mii");
		m.put("mid_normal_useList2", "false");
		
		m.put("mii_normal_request_channel1", yuName+"MultiInvoke_saveforerp");
		
		// The row key is saved as an inbound property before the payload is replaced by the
		// decoded JSON string, because the response script needs it for its update's WHERE clause.
		// The bytes are decoded as UTF-8, the same encoding the mis script used to store them.
		m.put("mii_normal_scriptContent2", 
				  "message.setInboundProperty(\"indexfield\", payload.get(\"indexfield\"));\r\n"
				+ "String jsonstring = new String((byte[]) payload.get(\"jsonstring\"), \"UTF-8\");\r\n"
				+ "return jsonstring;");
		// The ERP endpoint, operation and form key for the third mii node come straight from
		// qdData.
		m.put("mii_normal_erpUrl3", erp_url);
		m.put("mii_normal_operation3", operation);
		m.put("mii_normal_formKey3", erp_formKey);
		m.put("mii_normal_isThrowException3", "true");
		
		// On success the ERP reply becomes responseMap and rs is 1. When bokedee_error_info is
		// set, it builds an IsSuccess "false" map carrying the error text, and rs is 2. Either map
		// is written as a JSON BLOB into EXECUTEINFO for the row named by the indexfield property.
		// For example, a failed call leaves the row with ExecuteFlag 2 and the error text.
		m.put("mii_response_scriptContent1", 
				  "import org.springframework.jdbc.core.SqlParameterValue;\r\n"
				+ "import org.springframework.jdbc.core.support.SqlLobValue;\r\n"
				+ "import com.vellelia.dee.web.util.json.JSONUtil;\r\n"
				+ "import java.sql.Types;\r\n"
				+ "import com.vellelia.dee.web.deploy.constant.ProcessConstant;\r\n"
				+ "Map responseMap = null;\r\n"
				+ "int rs = 1;\r\n"
				+ "if (message.getInboundProperty(\"bokedee_error_info\") == null)\r\n"
				+ "{\r\n"
				+ "    responseMap = payload;\r\n"
				+ "}\r\n"
				+ "else\r\n"
				+ "{\r\n"
				+ "    responseMap = new HashMap();\r\n"
				+ "    responseMap.put(\"IsSuccess\", \"false\");\r\n"
				+ "    responseMap.put(\"SOID\", 0);\r\n"
				+ "    responseMap.put(\"ErrorInfo\", message.getInboundProperty(\"bokedee_error_info\"));\r\n"
				+ "    responseMap.put(\"SuccessInfo\", \"\");\r\n"
				+ "    rs = 2;\r\n"
				+ "}\r\n"
				+ "Object[] o = new Object[3];\r\n"
				+ "o[0] = rs;\r\n"
				+ "o[1] = new SqlParameterValue(Types.BLOB, new SqlLobValue(JSONUtil.toJson(responseMap).getBytes(ProcessConstant.UTF8)));\r\n"
				+ "o[2] = message.getInboundProperty(\"indexfield\");\r\n"
				+ "dbop.saveOrUpdate(\"update "+tableName+" set ExecuteFlag = ? ,EXECUTEINFO = ? where INDEXFIELD = ?\", o, false)\r\n"
				+ "return responseMap;");
		// Supplies dbop for the script above. It uses the same data source as the mis insert and
		// the mid select, so all three work on the same table.
		m.put("mii_response_ds1", dataSourceId);
		m.put("mii_response_direction2", "true");
		m.put("mii_response_toMap2", "false");
		m.put("mii_response_encoding2", "UTF-8");
		
		return m;
	}

	/**
	 * 方法描述：设置页面取出的服务及解析类型
	 * 改动信息：重载
	 */
	@Override
	public Map<String, Map<String, List<Map<String, String>>>> interfaceService() {
		// Builds a service -> layer -> ordered descriptor lists map. A node's list position plus
		// one is the suffix changeData uses for its keys.
		Map<String, Map<String,List<Map<String,String>>>> servicesMap = new HashMap<String, Map<String,List<Map<String,String>>>>();//存放所有服务信息
		Map<String, List<Map<String,String>>> misServiceMap = new HashMap<String, List<Map<String,String>>>();//存放mis服务中的类型信息
		Map<String, List<Map<String,String>>> midServiceMap = new HashMap<String, List<Map<String,String>>>();//存放mid服务中的类型信息
		Map<String, List<Map<String,String>>> miiServiceMap = new HashMap<String, List<Map<String,String>>>();//存放mii服务中的类型信息
		
		List<Map<String, String>> misNormolList = new ArrayList<Map<String,String>>();//mis普通层
		List<Map<String, String>> midNormolList = new ArrayList<Map<String,String>>();//mid普通层
		List<Map<String, String>> miiNormolList = new ArrayList<Map<String,String>>();//mii普通层
		// 此处添加服务
		// mis服务
		misNormolList.add(new HashMap<String, String>() {
			// Each descriptor is an anonymous HashMap subclass filled in an instance initializer.
			// The serialVersionUID is declared because HashMap is Serializable.
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "inbound");
				put("type", "VM");
				put("text", "mis_one");
				put("description", "接收数据入口");
			}
		});
		misNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				put("type", "OgnlTransformer");
				put("text", "mis_two");
				put("description", "取出目标Json");
			}
		});
		misNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				put("type", "JsonTransformer");
				put("text", "mis_three");
				put("description", "数据转换成Java对象");
			}
		});
		misNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				put("type", "GroovyScriptTransformer");
				put("text", "mis_four");
				put("description", "构造需要保存的数据结构");
			}
		});
		misNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "outbound");
				put("type", "Jdbc");
				put("text", "mis_five");
				put("description", "数据保存至数据库");
			}
		});
		// Five normal mis nodes in order: VM inbound, Ognl, Json, Groovy, Jdbc. They match
		// suffixes 1 to 5 in changeData.
		misServiceMap.put("normal", misNormolList);
		// =========以下为特殊普通节点===============
		List<Map<String, String>> misResponseList = new ArrayList<Map<String,String>>();
		misResponseList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				put("type", "GroovyScriptTransformer");
				put("text", "返回脚本");
				put("description", "数据返回");
			}
		});
		misResponseList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				put("type", "JsonTransformer");
				put("text", "mis_seven");
				put("description", "");
			}
		});
		// The response layer is a separate list whose suffixes restart at 1. So
		// mis_response_scriptContent1 belongs to the Groovy node and the _2 keys to the
		// JsonTransformer.
		misServiceMap.put("response", misResponseList);
		servicesMap.put("mis", misServiceMap);
		// mid服务
		midNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "inbound");
				put("type", "Jdbc");
				put("text", "mid");
				put("description", "读取数据表里未处理的数据");
			}
		});
		midNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				put("type", "DispatchVMTransformer");
				put("text", "mid_two");
				put("description", "数据分发至保存服务");
			}
		});
		midServiceMap.put("normal", midNormolList);
		// mid gets only a normal layer, matching the absence of mid_response keys in changeData.
		servicesMap.put("mid", midServiceMap);
		// mii服务
		miiNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "inbound");
				put("type", "VM");
				put("text", "mii");
				put("description", "数据入口");
			}
		});
		miiNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				put("type", "GroovyScriptTransformer");
				put("text", "处理脚本");
				put("description", "数据处理");
			}
		});
		miiNormolList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "outbound");
				// This ERP outbound is the third mii normal node, configured by the mii_normal_*3
				// keys.
				put("type", "ERP");
				put("text", "mii_three");
				put("description", "保存销售订单");
			}
		});
		miiServiceMap.put("normal", miiNormolList);
		// =========以下为特殊普通节点===============
		List<Map<String, String>> miiResponseList = new ArrayList<Map<String,String>>();
		miiResponseList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				// This is the only node given a data source key (mii_response_ds1), which the
				// writeback script needs for its update.
				put("type", "GroovyScriptWithDS");
				put("text", "mii_four");
				put("description", "处理返回结构,并回写中间表状态");
			}
		});
		miiResponseList.add(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("bigType", "transformer_au");
				put("type", "JsonTransformer");
				put("text", "mii_five");
				put("description", "格式化Json");
			}
		});
		miiServiceMap.put("response", miiResponseList);
		servicesMap.put("mii", miiServiceMap);

		return servicesMap;
	}
}
