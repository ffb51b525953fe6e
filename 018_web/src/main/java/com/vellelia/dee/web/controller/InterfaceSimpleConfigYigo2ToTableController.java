/*
 * Serves one endpoint that configures a Yigo2-to-table interface. The actionType parameter picks
 * one of three steps: saving the form data, listing a table's columns, or generating the interface
 * with its services and message processors. Every request first passes a license check sized by
 * the current interface and service counts. Past that check, the response is the JSON of a result
 * map; its "result" flag is set false, with the exception message under "data", when any step
 * throws. Generation reads the saved record, rebuilds services through Yigo2ToTableServiceFlowMp,
 * and writes the new interface-to-service binding back into that record, which the next generation
 * reads to delete the old services.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.Yigo2ToTableServiceFlowMp;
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
public class InterfaceSimpleConfigYigo2ToTableController {

	protected transient Log logger = LogFactory.getLog(getClass());
	
	@Autowired
	private ICoreDataAccess coreDataAccess;
	@Autowired
	private IDeployDataAccess deployDataAccess;
	@Autowired
	private BusinessDataProcess businessDataProcess;
	@Autowired
	private InterfaceInfoSaveController interfaceInfoSaveController;
	
	/**
	 * Class name a configured data source must carry as its smallType; the save step rejects the
	 * configuration unless both the business and the middle data source have it.
	 */
	private String xaDataSource = "org.enhydra.jdbc.standard.StandardXADataSource";

	@RequestMapping(path="interfaceSimpleConfigYigo2ToTableController.do", produces="text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// 验证lic
		List interfaces = deployDataAccess.findAllInterfaceList();
        // Any answer other than "success" is returned as the whole response body, without the JSON
        // wrapper, so no action runs when the license check fails.
        String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
        if (!"success".equals(licErrMsg)) {
        	return licErrMsg;
        }
		
		String actionType = request.getParameter("actionType");// 类型
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Starts as success and only the catch below flips it, so an unknown actionType still
		// answers result true with no data.
		Map result = new HashMap();
		result.put("result", true);
		try {
			// 保存基础信息
			if ("updateSdInterfaceTableToYigo2".equals(actionType)) {
				String data = request.getParameter("data");
				Map allData = JSONUtil.fromJsonToMap(data);
				// The timestamp is set on the server before saving; the nested "data" object must
				// carry both dataSourceId and midDataSourceId for the two lookups below.
				allData.put("modifytime", sdf.format(new Date()));
				Map dataSourceMap = deployDataAccess.findAllPublicDeployMap("DataSource.json", (String)((Map)allData.get("data")).get("dataSourceId"));
				Map midDataSourceMap = deployDataAccess.findAllPublicDeployMap("DataSource.json", (String)((Map)allData.get("data")).get("midDataSourceId"));
				
				// The outer catch turns this RuntimeException into result false with its message,
				// so nothing is saved when either data source is of another type.
				if(!xaDataSource.equals(dataSourceMap.get("smallType")) || !xaDataSource.equals(midDataSourceMap.get("smallType"))) {
					throw new RuntimeException("必须设置XA数据源!");
				}
				
				deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);
			}else if ("getColumnsBySql".equals(actionType)) {
				String id = request.getParameter("id");
				String sql = request.getParameter("sql");
				// 仅当传入的是单个表名时查询其列
				if(!sql.toUpperCase().trim().startsWith("SELECT") && sql.trim().matches("[\\p{L}\\p{N}_$#.\"`\\[\\]]+")) {
					// The 1=0 condition returns no rows, so the query yields only column metadata;
					// "dbo.orders" becomes "select * from dbo.orders where 1=0".
					String sqlCom = "select * from "+sql+" where 1=0";
					List<Map<String, String>> columns = getColumns(deployDataAccess, id, sqlCom);
					result.put("data", columns);
				}
			}else if ("createInterfaceJsonFile".equals(actionType)) {
				String id = request.getParameter("id");
				String interfaceId = request.getParameter("interfaceId");
				Map map = deployDataAccess.findSdInterfaceDataById(id);
				String type= (String)map.get("type");
				String desc= (String)map.get("description");
				String text= (String)map.get("text");
				String oldInterfaceId = null;
				Map mpServiceMap = null;
				List<Map> resultServiceList = null;
				Object interfaceObj = map.get("interfaces");
				
				if(interfaceObj !=null ){	
					// Only the first key of the stored binding is used; every non-empty service id
					// saved under it is deleted, so the generation below replaces the earlier
					// services rather than adding to them.
					oldInterfaceId = (String)((Map)interfaceObj).keySet().iterator().next();
					List<String> serviceIdList = (List)((Map)interfaceObj).get(oldInterfaceId);
					
					for(String str : serviceIdList) {
                        if(str != null && !str.equals("")){
                        	deployDataAccess.deleteService(oldInterfaceId, str);
                        }
                    }
				}
				
				Map fieldMap = deployDataAccess.findSdInterfaceByIdAndType(id, type);
				Yigo2ToTableServiceFlowMp yigo2ToTableServiceFlowMp = new Yigo2ToTableServiceFlowMp(businessDataProcess, coreDataAccess, deployDataAccess);
				// The flow object supplies the interface map, the service list and this processor
				// map, which is keyed by text for the main service and by text + "_process" for
				// the VM processing service, as read below.
				mpServiceMap = yigo2ToTableServiceFlowMp.yigo2TableServiceMp(fieldMap, text, desc);
				// dispatchVM selects the two-service layout: the generated service at index 0 is
				// the main flow and the one at index 1 does the VM processing.
				Boolean dispatchVM = true;
				// A new interface is created only when there is neither an interfaceId parameter
				// nor a stored binding; if saving it returns no id, resultServiceList stays null
				// and the request ends with result false.
				if((interfaceId == null || interfaceId.equals("")) && interfaceObj == null) {
					Map<String, String> resultInterfaceMap = null;

					resultInterfaceMap = deployDataAccess.saveOrUpdateInterface(yigo2ToTableServiceFlowMp.getInterfaceMap());
					if(resultInterfaceMap!= null) {
						interfaceId = resultInterfaceMap.get("id");
					}
					if (interfaceId != null) {
						resultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId, yigo2ToTableServiceFlowMp.getServiceList(), coreDataAccess.findDefaultMessageProcessors());
					}
				}else {
					// A stored binding takes priority over the interfaceId parameter.
					if(interfaceObj!=null) {
						interfaceId = oldInterfaceId;
					}
					// The generated services are inserted in front of the interface's existing
					// ones, so indexes 0 and 1 below refer to the new main and VM services.
					resultServiceList = deployDataAccess.findAllServiceList(interfaceId);
					Map newService = (Map) yigo2ToTableServiceFlowMp.getServiceList().get(0);
					resultServiceList.add(0, newService);
					if(dispatchVM){// 分发到VM时，将VM处理的service放在第二位
						newService = (Map) yigo2ToTableServiceFlowMp.getServiceList().get(1);
						resultServiceList.add(1, newService);
					}		
					deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList, coreDataAccess.findDefaultMessageProcessors());
				}

                if (resultServiceList != null && !resultServiceList.isEmpty()) {
                	if(!dispatchVM) {
                		Map mpMap = (Map) mpServiceMap.get(text);
    	                List mpNormalList = (List) mpMap.get("normal");
    	                if (mpNormalList != null) {  	    	                
	    	                String str = (String)resultServiceList.get(0).get("id");// 取出主数据集合中的ID
			                try {
			                    for (int i = 0; i < mpNormalList.size(); i++) {
			                        deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, str, (Map)mpNormalList.get(i), "normal");
			                    }
			                } catch (Exception e) {
			                    deployDataAccess.deleteService(interfaceId, str);
			                    throw e;
			                }	    	                
    	                }                
    	                List mpExceptionList = (List) mpMap.get("exception");
    	                if (mpExceptionList != null) {
    	                    for (int i = 0; i < mpExceptionList.size(); i++) {
    							deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, (String)resultServiceList.get(0).get("id"), (Map) mpExceptionList.get(i), "exception");
    	                    }
    	                }
    	                List mpResponseList = (List) mpMap.get("response");
    	                if (mpResponseList != null) {
    	                    for (int i = 0; i < mpResponseList.size(); i++) {
    							deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, (String)resultServiceList.get(0).get("id"), (Map) mpResponseList.get(i), "response");
    	                    }
    	                }              		                
                	}else {
                		Map mpMap = (Map) mpServiceMap.get(text+"_process");
    	                List mpNormalList = (List) mpMap.get("normal");
    	                
    	                // Captured before str is reused for the main service, because the dispatch
    	                // processors below must point at the VM service.
    	                String str = (String)resultServiceList.get(1).get("id");// 取出VM处理service的ID
    	                String vmServiceID = str;
    	                
    	                // If saving a normal processor fails, both new services are deleted before
    	                // rethrowing, so no half-configured pair is left.
    	                if (mpNormalList != null) {    	    	                
    		                try {
    		                    for (int i = 0; i < mpNormalList.size(); i++) {
    		                        deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, str, (Map)mpNormalList.get(i), "normal");
    		                    }
    		                } catch (Exception e) {
    		                    deployDataAccess.deleteService(interfaceId, str);
    		                    deployDataAccess.deleteService(interfaceId, (String)resultServiceList.get(0).get("id"));//第一个serviceId
    		                    throw e;
    		                }	    	                
    	                }
    	                
    	                List mpExceptionList = (List) mpMap.get("exception");
    	                if (mpExceptionList != null) {
    	                    for (int i = 0; i < mpExceptionList.size(); i++) {
    							deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, str, (Map) mpExceptionList.get(i), "exception");
    	                    }
    	                }
    	                List mpResponseList = (List) mpMap.get("response");
    	                if (mpResponseList != null) {
    	                    for (int i = 0; i < mpResponseList.size(); i++) {
    							deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, str, (Map) mpResponseList.get(i), "response");
    	                    }
    	                }
    	                
    	                // The main service's processors are saved after the VM service's, so the
    	                // VM service id is already known when the dispatch fields are filled.
    	                mpMap = (Map) mpServiceMap.get(text);
    	                mpNormalList = (List) mpMap.get("normal");
    	                if (mpNormalList != null) {    
    	                	str = (String)resultServiceList.get(0).get("id");
    		                try {
    		                    for (int i = 0; i < mpNormalList.size(); i++) {
    		                    	Map messageProcessorMap = (Map) mpNormalList.get(i);		    		                    
    		    					
    		                    	// Each dispatch transformer is pointed at this interface and
    		                    	// at the VM service id, which links the main flow to the VM
    		                    	// flow.
    		                    	if ("DispatchVMTransformer".equals(messageProcessorMap.get("smallType"))) {
    		                    		messageProcessorMap.put("dispatchInterface", interfaceId);
    		                    		messageProcessorMap.put("dispatchService", vmServiceID);
    		                        }
    		                    	
    		                        deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, str, messageProcessorMap, "normal");
    		                    }
    		                } catch (Exception e) {
    		                    deployDataAccess.deleteService(interfaceId, str);
    		                    throw e;
    		                }	    	                
    	                }                
                	}
                	
                	// Ids are recorded main first and VM second; this list, keyed by interface id
                	// and stored under "interfaces", is what the next generation reads to delete
                	// these services.
                	List<String> serviceIdList = new ArrayList();
                	serviceIdList.add(resultServiceList.get(0).get("id").toString());	                	
                	if(dispatchVM) {
                		serviceIdList.add(resultServiceList.get(1).get("id").toString());	
                	}                	
                	Map interfaceServiceMap = new HashMap();
                	interfaceServiceMap.put(interfaceId, serviceIdList);
                	interfaceInfoSaveController.updateLogLocation(interfaceId);
                	map.put("interfaces", interfaceServiceMap);
                	deployDataAccess.saveOrUpdateSdInterfaceInfo(map);

                } else {
                    // An empty or null service list means the interface could not be saved or
                    // resolved, so the request reports result false without an error message.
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
	 * Opens a one-off DBCP pool from the stored DataSource.json entry for dsID and runs sql. The
	 * result metadata becomes one map per column, in column order, with the name under "value";
	 * columns ID and NAME give [{value=ID}, {value=NAME}]. The result set, statement, connection
	 * and pool are closed in that order whether or not the query fails, and any exception is
	 * rethrown to the caller.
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
			// JDBC column indexes start at 1, hence i + 1.
			for (int i = 0; i < count; i++) {
				m = new HashMap<String, String>();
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
	
	
}
