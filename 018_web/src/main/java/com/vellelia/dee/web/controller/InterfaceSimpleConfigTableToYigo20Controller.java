/*
 * Serves one endpoint, and its actionType parameter picks one of three tasks for a table-based
 * interface setup. It can save the sd_interface record, read the column names of a main-table or
 * sub-table statement against a configured data source, or generate the interface, services and
 * message processors from that record. Column reading goes through replacePaload, which turns each
 * #[map-payload:key] into a plain column name so the statement can run, and through getColumns,
 * which builds a short-lived pool on each call. Generation first deletes the services the record
 * lists, rebuilds them with Table2Yigo2ServiceFlowMp and writes the new service ids back to the
 * record. Exceptions thrown while handling an action come back as JSON with result false and the
 * message.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.Table2Yigo2ServiceFlowMp;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InterfaceSimpleConfigTableToYigo20Controller {
	protected transient Log logger = LogFactory.getLog(this.getClass());

	@Autowired
	private ICoreDataAccess coreDataAccess;

	@Autowired
	private IDeployDataAccess deployDataAccess;

	@Autowired
	private BusinessDataProcess businessDataProcess;
	@Autowired
	private InterfaceInfoSaveController interfaceInfoSaveController;

	@RequestMapping(path = "interfaceSimpleConfigTableToYigo20Controller.do", produces = { "text/plain;charset=UTF-8" }, method = { RequestMethod.GET,
			RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The license check counts every interface and its services; any answer other than
		// "success" is returned as the plain response text before any action runs.
		List interfaces = deployDataAccess.findAllInterfaceList();
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		if (!"success".equals(licErrMsg)) {
			return licErrMsg;
		}
		String actionType = request.getParameter("actionType");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// result starts as true and turns false only on an exception or an empty service list;
		// data carries the columns or the error message.
		Map result = new HashMap();
		result.put("result", true);
		try {
			if ("updateSdInterfaceTableToYigo20".equals(actionType)) {
				String data = request.getParameter("data");
				Map allData = JSONUtil.fromJsonToMap(data);
				allData.put("modifytime", sdf.format(new Date()));
				deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);
			} else if ("getColumnsBySql".equals(actionType)) {
				String id = request.getParameter("id");
				String sql = request.getParameter("sql");
				String firstSql = request.getParameter("firstSql");
				//如果不俩相等,说明当前查询语句是子表查询语句
				if (!sql.trim().equals(firstSql.trim())) {//如果是select语句
					// Only a real SELECT of more than one space-separated word is link-checked; a
					// bare table name used as a sub-table skips this check.
					if (sql.toUpperCase().trim().startsWith("SELECT") && sql.trim().split(" ").length != 1) {// 先判断子表sql中是否包含map-payload信息
						int payloadIndex = sql.indexOf("#[map-payload:");
						// A sub-table SELECT must reference at least one main-table column through
						// #[map-payload:...], otherwise the request fails with this message.
						if (payloadIndex == -1) { // 若sql中不包含map-payload信息,则报错
							if (sql.toUpperCase().trim().startsWith("SELECT") && sql.trim().split(" ").length != 1) {
								throw new Exception(sql + "子表查询语句必须关联主表字段#[map-payload:***]");
							}
						} else { // 判断map-payload关联的字段是否存在于主表中
							// Each payload key in the sub-table statement must match, ignoring
							// case, a column returned by running the main statement; firstSql has
							// its own payload expressions replaced first so that it can run.
							List<String> ls = getKeys(sql);
							// 先处理主表sql中存在的payload表达式
							firstSql = replacePaload(firstSql);
							List<Map<String, String>> lm = getColumns(deployDataAccess, id, firstSql);
							for (String payloadKey : ls) {
								boolean b = false;
								for (Map<String, String> map : lm) {
									if (map.get("value").toString().equalsIgnoreCase(payloadKey)) {
										b = true;
										break;
									}
								}
								// 如果sql的payload中字段在主表中未找到对应的字段则报错,
								if (!b) {
									throw new Exception(sql + "子表查询语句#[map-payload:" + payloadKey + "]关联字段不包含在主表中");
								}
							}
						}
					}
				}
				// From here the statement runs with its payload expressions turned into column
				// names, e.g. "select * from sub where mid = #[map-payload:id]" becomes "select *
				// from sub where mid = mid".
				sql = replacePaload(sql);
				// A single word that does not start with SELECT is taken as a table name, wrapped
				// as select * from it, and checked for the required bokedee columns.
				if (!sql.toUpperCase().trim().startsWith("SELECT") && sql.trim().split(" ").length == 1) {
					String sqlCom = "select * from " + sql;
					List<Map<String, String>> columns = getColumns(deployDataAccess, id, sqlCom);
					//校验字段是否满足dee要求必须字段
					List<String> containColumns = new ArrayList(){
						private static final long serialVersionUID = 1L;
					{
						add("bokedeeid");
						add("bokedeeflag");
						add("bokedeeerrormsg");
					}};
					// Each required column that is found, ignoring case, is struck from the list,
					// so what remains is missing; columns BOKEDEEID and NAME, for example, leave
					// bokedeeflag and bokedeeerrormsg.
					for (int i=0; i<columns.size(); i++) {
						Map<String, String> map = columns.get(i);
						String columnName = map.get("value");
						if (containColumns.contains(columnName.toLowerCase()))
							containColumns.remove(columnName.toLowerCase());
					}
					//如果不俩相等,说明当前查询语句是子表查询语句
					if (!sql.trim().equals(firstSql.trim())) {
						if (containColumns.contains("bokedeeid")) {
							throw new Exception("中间表子表[" + sql + "]中必须包含数据库字段[bokedeeid]");
						}
					} else {
						if (!containColumns.isEmpty()) {
							String columnCombine = "";
							for(String column : containColumns) {
								if (columnCombine.equals(""))
									columnCombine += column;
								else
									columnCombine += ("," + column);
							}
							throw new Exception("中间表主表[" + sql + "]中必须包含数据库字段[" + columnCombine + "]");
						}
					}
					result.put("data", columns);
				} else {
					// Full SELECT statements return their result columns without the
					// required-column check.
					result.put("data", getColumns(deployDataAccess, id, sql));
				}
			} else if ("createInterfaceJsonFile".equals(actionType)) {
				String id = request.getParameter("id");
				String interfaceId = request.getParameter("interfaceId");
				Map map = deployDataAccess.findSdInterfaceDataById(id);
				String type = (String) map.get("type");
				String desc = (String) map.get("description");
				String text = (String) map.get("text");
				String oldInterfaceId = null;
				Map mpServiceMap = null;
				List<Map> resultServiceList = null;
				// The record's interfaces entry maps one interface id to the ids of the services
				// last generated; only its first key is read, and those services are deleted
				// before new ones are built.
				Object interfaceObj = map.get("interfaces");
				if (interfaceObj != null) {
					oldInterfaceId = (String) ((Map) interfaceObj).keySet().iterator().next();
					List<String> serviceIdList = (List<String>) ((Map) interfaceObj).get(oldInterfaceId);
					for(String serviceKey : serviceIdList) {
						if (serviceKey != null && !serviceKey.equals("")) {
							deployDataAccess.deleteService(oldInterfaceId, serviceKey);
						}
					}
				}
				Table2Yigo2ServiceFlowMp table2Yigo2ServiceFlowMp = new Table2Yigo2ServiceFlowMp(businessDataProcess, coreDataAccess, deployDataAccess);
				Map fieldMap = deployDataAccess.findSdInterfaceByIdAndType(id, type);
				// With no interfaceId and no earlier interface, the JDBC connector, a new
				// interface and its services are all created; if createJDBCConnector returns
				// false, no interface is saved.
				if ((interfaceId == null) || (interfaceId.equals(""))) {//表示新建接口
					if (interfaceObj == null) { 
						Boolean createJdbcConnectSucess = table2Yigo2ServiceFlowMp.createJDBCConnector(fieldMap,deployDataAccess,text);
						Map<String,String> resultInterfaceMap = null;
						if (createJdbcConnectSucess) {
							table2Yigo2ServiceFlowMp.table2Yigo2InterService(fieldMap,text,desc);
							resultInterfaceMap = deployDataAccess.saveOrUpdateInterface(table2Yigo2ServiceFlowMp.getInterfaceMap());
						}
						if (resultInterfaceMap != null) {
							interfaceId = resultInterfaceMap.get("id");
						}
						if (interfaceId != null) {
							resultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId,
									table2Yigo2ServiceFlowMp.getServiceList(), coreDataAccess.findDefaultMessageProcessors());
						}
					} else {
						// When the record already names an interface, it is reused: its remaining
						// services are read, the newly built ones are appended, and all of them
						// are saved together.
						interfaceId = oldInterfaceId;
						Boolean createJdbcConnectSucess = table2Yigo2ServiceFlowMp.createJDBCConnector(fieldMap,deployDataAccess, text);
						if (createJdbcConnectSucess) {
							// 新建并自动关联接口服务
							table2Yigo2ServiceFlowMp.table2Yigo2InterService(fieldMap, text, desc);
						}
						resultServiceList = deployDataAccess.findAllServiceList(interfaceId);
						resultServiceList.addAll(table2Yigo2ServiceFlowMp.getServiceList());
						if (interfaceId != null) {
							resultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList,
									coreDataAccess.findDefaultMessageProcessors());
						}
					}
				} else {
					// An interfaceId sent in the request is used unless the record already names
					// an interface, which then takes precedence.
					if (interfaceObj != null) {
						interfaceId = oldInterfaceId;
					}
					Boolean createJdbcConnectSucess = table2Yigo2ServiceFlowMp.createJDBCConnector(fieldMap,deployDataAccess, text);
					if (createJdbcConnectSucess) {
						// 新建并自动关联接口服务
						table2Yigo2ServiceFlowMp.table2Yigo2InterService(fieldMap, text, desc);
					}
					resultServiceList = deployDataAccess.findAllServiceList(interfaceId);
					resultServiceList.addAll(table2Yigo2ServiceFlowMp.getServiceList());
					if (interfaceId != null) {
						resultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList,
								coreDataAccess.findDefaultMessageProcessors());
					}
				}
				try {
					if((resultServiceList != null) && (!resultServiceList.isEmpty())){
						// Processors go to the two services whose text is text_process and
						// text_loop, found by name in the saved list.
						mpServiceMap = table2Yigo2ServiceFlowMp.table2Yigo2Mp(fieldMap, text,desc,interfaceId,resultServiceList);
						saveOrUpdateMp(interfaceId, mpServiceMap, text + "_process", resultServiceList);
						saveOrUpdateMp(interfaceId, mpServiceMap, text + "_loop", resultServiceList);
						// 修改sd_interface表 interfaces字段,方便返回列表查询之用
						List<String> serviceIdList = new ArrayList<>();
						// Only the ids of services built in this request are recorded, so the next
						// run deletes exactly these.
						for (Object obj : table2Yigo2ServiceFlowMp.getServiceList()) {
							serviceIdList.add(((Map)obj).get("id").toString());
						}
						Map interfaceServiceMap = new HashMap();
						interfaceServiceMap.put(interfaceId, serviceIdList);
						interfaceInfoSaveController.updateLogLocation(interfaceId);
						map.put("interfaces", interfaceServiceMap);
						deployDataAccess.saveOrUpdateSdInterfaceInfo(map);
					}else{
						result.put("result", false);
					}
				} catch (Exception e) {
					// On failure, the services built in this request are deleted from the
					// interface before the exception reaches the outer handler.
					if (resultServiceList.size()>0) {
						for (Object obj : table2Yigo2ServiceFlowMp.getServiceList()) {
							deployDataAccess.deleteService(interfaceId, ((Map)obj).get("id").toString());
						}
					}
					throw e;
				}
			}
		} catch (Exception e) {
			result.put("result", false);
			result.put("data", e.getMessage());
			logger.error(e.getMessage(), e);
		}
		return JSONUtil.toJson(result);
	}
	/**
	 * 保存或更新服务的消息处理器
	 * @param mpServiceMap
	 * @return
	 */
	private boolean saveOrUpdateMp(String interfaceId, Map mpServiceMap, String serviceName, List serviceList) {
		// The service id comes from the entry whose text equals serviceName; with duplicates the
		// last match wins, and with no match it stays null.
		String serviceId = null;
		for(int i=0; i<serviceList.size(); i++) {
			if (((Map)serviceList.get(i)).get("text").equals(serviceName)) {
				serviceId = (String)((Map)serviceList.get(i)).get("id");
			}
		}
		// mpServiceMap holds, for each service name, lists of processor maps under normal,
		// response and exception, and each list is saved as that kind.
		Map mpMap = (Map)mpServiceMap.get(serviceName);
			List mpNormalList = (List)mpMap.get("normal");
			if (mpNormalList != null) {
				for(int i=0; i<mpNormalList.size(); i++) {
					deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpNormalList.get(i), "normal");
				}
			}
			List mpResponseList = (List)mpMap.get("response");
			if (mpResponseList != null) {
				for(int i=0; i<mpResponseList.size(); i++) {
					deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpResponseList.get(i), "response");
				}
			}
			List mpExceptionList = (List)mpMap.get("exception");
			// The service must already have at least one exception processor, because the first
			// one's id is read; each new exception processor that carries an upNode is reattached
			// under it.
			List<Map> expDefaultMp = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "exception");
			String firstMpId = (String)expDefaultMp.get(0).get("id");
			if (mpExceptionList != null) {
				for(int i=0; i<mpExceptionList.size(); i++) {
					if (((Map)mpExceptionList.get(i)).get("upNode") != null) {
						((Map)mpExceptionList.get(i)).put("upNode", firstMpId);
					}
					deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpExceptionList.get(i), "exception");
				}
			}
		return true;
	}

	// 循环提取sql中各个(#[map-payload:key])
	private static List<String> getKeys(String sql) {
		List<String> ls = new ArrayList<String>();
		int keyStart = 0;
		int keyEnd = 0;
		String key = "";
		// Offset 14 is the length of "#[map-payload:", and each key runs to the next ] and is
		// trimmed, so "where a = #[map-payload: id ]" yields "id".
		keyStart = sql.indexOf("#[map-payload:", keyEnd);
		while (keyStart > 0) {
			keyEnd = sql.indexOf("]", keyStart);
			key = sql.substring(keyStart + 14, keyEnd).trim();
			ls.add(key);
			keyStart = sql.indexOf("#[map-payload:", keyEnd);
		}
		return ls;
	}

	/**
	 * 根据sql查询主表或者子表语句获取表字段
	 * 
	 * @param dsID,sql
	 * @return
	 * @throws Exception
	 */
	private static List<Map<String, String>> getColumns(IDeployDataAccess deployDataAccess, String dsID, String sql)
			throws Exception {
		List<Map<String, String>> lm = null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		BasicDataSource bds = null;
		try {
			// Connection settings come from the DataSource.json deploy entry with this id; a new
			// pool is built on each call and is closed in finally after rs, ps and conn.
			Map dsMap = deployDataAccess.findAllPublicDeployMap("DataSource.json", dsID);
			bds = new BasicDataSource();
			bds.setUrl((String) dsMap.get("url"));
			bds.setUsername((String) dsMap.get("username"));
			bds.setPassword((String) dsMap.get("password"));
			conn = bds.getConnection();
			ps = conn.prepareStatement(sql);
			// The statement is executed in full, but only its metadata is read, giving one {value:
			// column name} map per column in result order.
			rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int count = rsmd.getColumnCount();
			lm = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				Map m = new HashMap();
				m.put("value", rsmd.getColumnName(i + 1));
				lm.add(m);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
			if (bds != null) {
				bds.close();
			}
		}
		return lm;
	}

	/**
	 * 将#[map-payload:key]表达式解析为数据库字段
	 * 
	 * @param sql
	 * @return
	 */
	private static String replacePaload(String sql) {
		// Each expression is replaced by the word just before the nearest = to its left, or by
		// null if no = lies to its left; after one replacement the method calls itself on the new
		// text, so the while runs at most once per call.
		int payloadStart = sql.indexOf("#[map-payload:");
		while (payloadStart != -1) {
			int payloadEnd = sql.indexOf("]", payloadStart);
			String value = sql.substring(payloadStart, payloadEnd + 1);
			int equalsIndex = sql.lastIndexOf("=",payloadStart);
			if (equalsIndex == -1) {
				sql = replacePaload(sql.replace(value, "null"));
				break;
			}
			// Tracing "mid = #[...]": the space before = gives a blank key, so the loop steps one
			// character back past it, and the search below then finds the space before mid, giving
			// key "mid"; with "mid=#[...]" the first search already lands before mid.
			int wordStart = sql.lastIndexOf(" ", equalsIndex);
			String key = sql.substring(wordStart, equalsIndex);
			while (key.trim().length() == 0) {
				wordStart = sql.lastIndexOf(" ", wordStart);
				wordStart--;
				key = sql.substring(wordStart, equalsIndex);
			}
			wordStart = sql.lastIndexOf(" ", wordStart);
			key = sql.substring(wordStart, equalsIndex).trim();
			sql = sql.replace(value, key);
			sql = replacePaload(sql);
			break;
		}
		return sql;
	}
}
