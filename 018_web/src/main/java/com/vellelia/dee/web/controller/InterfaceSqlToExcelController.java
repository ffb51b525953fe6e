/*
 * Serves one endpoint that configures a SQL-to-Excel interface. The actionType parameter chooses
 * between saving the form data, listing the columns of a SELECT statement, and generating the
 * interface with a single service and its message processors. Each request first passes a license
 * check; after it, the response is the JSON of a result map whose "result" flag turns false, with
 * the exception message under "data", when a step throws. Generation deletes the services recorded
 * in the saved record and builds new ones through Sql2ExcelServiceFlowMp. It links generated
 * exception processors to the service's first existing exception processor and writes the new
 * binding back to the record.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.Sql2ExcelServiceFlowMp;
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
public class InterfaceSqlToExcelController {
    
    private final Log logger = LogFactory.getLog(getClass());
    
    @Autowired
    private ICoreDataAccess coreDataAccess;
    @Autowired
    private IDeployDataAccess deployDataAccess;
    @Autowired
    private BusinessDataProcess businessDataProcess;
    @Autowired
    private InterfaceInfoSaveController interfaceInfoSaveController;
   
    /**
     * Class name the selected data source must have as its smallType; saving is refused for any
     * other type, such as an XA source.
     */
    private String dbcpDataSource = "org.apache.commons.dbcp.BasicDataSource";
    
	@RequestMapping(path="interfaceSqlToExcelController.do", produces="text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// 验证lic
		List interfaces = deployDataAccess.findAllInterfaceList();
        String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
        if (!"success".equals(licErrMsg)) {
        	return licErrMsg;
        }
        
		String actionType = request.getParameter("actionType");// 类型
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map result = new HashMap();
		result.put("result", true);
		try {
			// 保存基础信息
			if ("updateSdInterfaceSqlToExcel".equals(actionType)) {
				String data = request.getParameter("data");
				Map allData = JSONUtil.fromJsonToMap(data);
				Map dataSourceMap = deployDataAccess.findAllPublicDeployMap("DataSource.json", (String)((Map)allData.get("data")).get("dataSourceId"));
				// The check runs before the timestamp is set or anything is saved; the outer catch
				// turns the RuntimeException into result false with its message.
				if(!dbcpDataSource.equals(dataSourceMap.get("smallType"))) {
					throw new RuntimeException("不能设置XA数据源!");
				}
				allData.put("modifytime", sdf.format(new Date()));
				deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);
			}
			
			// 获取查询SQL的列名
			else if ("getColNamesBySelectSql".equals(actionType)) {
				String id = request.getParameter("id");
		    	String sql = request.getParameter("sql");
		    	// Placeholders are replaced with plain text so the statement can run without
		    	// payload values; the whole SELECT is executed and only its metadata is read.
		    	sql = replacePayload(sql);
		    	result.put("data", getColumns(deployDataAccess, id, sql));
			}
			
			// 生成service
			else if ("createInterfaceJsonFile".equals(actionType)) {
				String id = request.getParameter("id");
				String interfaceId = request.getParameter("interfaceId");
				Map map = deployDataAccess.findSdInterfaceDataById(id);
				String type= (String)map.get("type");
				String desc= (String)map.get("description");
				String text= (String)map.get("text");
				String oldInterfaceId = null;
				String serviceId = null;
				Map mpServiceMap = null;
				List<Map> resultServiceList = null;
				Object interfaceObj = map.get("interfaces");
				
				if(interfaceObj !=null ){	
					// Only the first key of the stored binding is used, and each non-empty service
					// id under it is deleted before the new service is generated.
					oldInterfaceId = (String)((Map)interfaceObj).keySet().iterator().next();
					List<String> serviceIdList = (List)((Map)interfaceObj).get(oldInterfaceId);
					
					for(String str : serviceIdList) {
                        if(str != null && !str.equals("")){
                        	deployDataAccess.deleteService(oldInterfaceId, str);
                        }
                    }
				}
				
				Map fieldMap = deployDataAccess.findSdInterfaceByIdAndType(id, type);
				Sql2ExcelServiceFlowMp sql2ExcelServiceFlowMp = new Sql2ExcelServiceFlowMp(
						businessDataProcess, deployDataAccess, coreDataAccess);
				mpServiceMap = sql2ExcelServiceFlowMp.sql2ExcelServiceMp(fieldMap, coreDataAccess, text, desc);
				// A new interface is created only when there is neither an interfaceId parameter
				// nor a stored binding; if it gets no id, resultServiceList stays null and the
				// request ends with result false.
				if((interfaceId == null || interfaceId.equals("")) && interfaceObj == null) {
					Map<String, String> resultInterfaceMap = null;

					resultInterfaceMap = deployDataAccess.saveOrUpdateInterface(sql2ExcelServiceFlowMp.getInterfaceMap());
					if(resultInterfaceMap!= null) {
						interfaceId = resultInterfaceMap.get("id");
					}
					if (interfaceId != null) {
						resultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId, sql2ExcelServiceFlowMp.getServiceList(), coreDataAccess.findDefaultMessageProcessors());
					}
				}else {
					// A stored binding takes priority over the parameter, and the generated
					// service is inserted in front of the existing ones, so index 0 below is the
					// new service.
					if(interfaceObj!=null) {
						interfaceId = oldInterfaceId;
					}
					resultServiceList = deployDataAccess.findAllServiceList(interfaceId);
					Map newService = (Map) sql2ExcelServiceFlowMp.getServiceList().get(0);
					resultServiceList.add(0, newService);										
					deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList, coreDataAccess.findDefaultMessageProcessors());
				}

				if (resultServiceList != null && !resultServiceList.isEmpty()) {
					
					Map mpMap = (Map) mpServiceMap.get(text);
	                serviceId = (String)resultServiceList.get(0).get("id");// 取出主数据集合中的ID
	                List mpNormalList = (List) mpMap.get("normal");
	                if (mpNormalList != null) {
		                try {
		                    for (int i = 0; i < mpNormalList.size(); i++) {
		                        deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpNormalList.get(i), "normal");
		                    }
		                } catch (Exception e) {
		                    // A failed normal processor removes the new service before rethrowing,
		                    // so the outer catch reports result false.
		                    deployDataAccess.deleteService(interfaceId, serviceId);
		                    throw e;
		                }	                	
	                }	                
	                List mpExceptionList = (List) mpMap.get("exception");
	                // The service's existing exception processors are read back and the first
	                // one's id becomes the link target; if the list is empty, get(0) throws and
	                // the request ends with result false.
	                List<Map> expDefaultMp = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "exception");
	                String firstMpId = (String) expDefaultMp.get(0).get("id");
	                if (mpExceptionList != null) {
	                    for (int i = 0; i < mpExceptionList.size(); i++) {
	                    	// Only processors that already carry an upNode are re-pointed to that
	                    	// first id; those without one are saved unchanged.
	                    	if(((Map)mpExceptionList.get(i)).get("upNode") != null){
	                    		((Map)mpExceptionList.get(i)).put("upNode", firstMpId);//map设置默认处理与service下的默认异常第一个处理节点产生关系
	                    	}                    	
	                    	deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map) mpExceptionList.get(i), "exception");
	                    }
	                }
	                
                	// Only the one service id is recorded, keyed by interface id, for the next
                	// generation to delete.
                	List<String> serviceIdList = new ArrayList();
                	serviceIdList.add(resultServiceList.get(0).get("id").toString());	                	                	
                	Map interfaceServiceMap = new HashMap();
                	interfaceServiceMap.put(interfaceId, serviceIdList);
                	interfaceInfoSaveController.updateLogLocation(interfaceId);
                	map.put("interfaces", interfaceServiceMap);
                	deployDataAccess.saveOrUpdateSdInterfaceInfo(map);
				}else {
					 result.put("result", false);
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
	 * Same metadata lookup as in the table variant, but sql is the caller's full SELECT, and each
	 * column map holds its name twice, under "colName" and "dbColumnName". Columns ID and NAME
	 * give [{colName=ID, dbColumnName=ID}, {colName=NAME, dbColumnName=NAME}]. Resources are
	 * closed in reverse order of opening even on failure, and the exception is rethrown.
	 */
	private static List<Map<String, String>> getColumns(IDeployDataAccess deployDataAccess, String dsID, String sql) throws Exception {
		List<Map<String, String>> lm = null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		BasicDataSource bds = null;
		try {
			Map dsMap = deployDataAccess.findAllPublicDeployMap("DataSource.json", dsID);
			
			bds = new BasicDataSource();
			bds.setUrl((String)dsMap.get("url"));
			bds.setUsername((String)dsMap.get("username"));
			bds.setPassword((String)dsMap.get("password"));
			
			conn = bds.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			
			int count = rsmd.getColumnCount();
			lm = new ArrayList<Map<String, String>>();
			Map m = null;
			for (int i = 0; i < count; i++) {
				m = new HashMap<String, String>();
				m.put("colName", rsmd.getColumnName(i + 1));
				m.put("dbColumnName", rsmd.getColumnName(i + 1));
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
	// 将SQL中的#[map-payload:xxx]占位符替换为其前面的字段名，前面没有等号时替换为null
    private static String replacePayload(String sql) {
		String value = "";
    	int index2 = sql.indexOf("#[map-payload:");

    	if(index2 != -1) {
    		//"where aaa='#[map-payload:date]'",value:#[map-payload:date]
    		int index3 = sql.indexOf("]", index2);
    		value = sql.substring(index2, index3+1);//获得"#[map-payload:date]"
    		
    		//"where aaa='#[map-payload:date]'",key:aaa
    		int index = sql.lastIndexOf("=", index2);
    		if(index == -1) {
    			sql = sql.replace(value, "null");
    			return replacePayload(sql);
    		}

    		int index1 = sql.lastIndexOf(" ", index);//等号前最近一个空格的下标

    		String key = sql.substring(index1, index);
    		// When spaces stand before the =, as in "aaa = ", the first slice is blank; the loop
    		// moves index1 one character before that space so the slice reaches into the field
    		// name, giving "a ".
    		while(key.trim().length() == 0) {//下标减1直到获得不为空
    			index1 = sql.lastIndexOf(" ", index1);
    			index1--;
    			key = sql.substring(index1, index);
    		}
    		// Searching backward from index1 finds the space before the field name (index1 itself
    		// when it already sits on one), so the trimmed slice is the bare name, "aaa" in the
    		// example.
    		index1 = sql.lastIndexOf(" ", index1);//字段名前一个空格的下标
    		key = sql.substring(index1, index).trim();
    		
    		sql = sql.replace(value, key);
    		sql = replacePayload(sql);
    	}else {
    		return sql;
    	}
    	return sql;
	}
    
}
