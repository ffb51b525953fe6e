/*
 * Serves one endpoint that checks the license, then either stores a Yigo2-to-XML definition after
 * validating its data source, or generates and deploys a service flow from a stored definition.
 * Generation uses Yigo2ToXmlServiceFlowMp to build two services. Index 0 is a main service whose
 * DispatchVMTransformer processors dispatch to index 1, the processing service. The processing
 * service's processors are saved first, so its id can be written into the main service's dispatch
 * processors. Both service ids are then written back into the definition under "interfaces", which
 * the next generation reads to delete them before regenerating. Any exception inside the action
 * branches is returned as JSON with result false.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.Yigo2ToXmlServiceFlowMp;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InterfaceYigo2ToXmlController {
    private final Log logger = LogFactory.getLog(this.getClass());

    @Autowired
    private ICoreDataAccess coreDataAccess;

    @Autowired
    private IDeployDataAccess deployDataAccess;
    
    @Autowired
    private BusinessDataProcess businessDataProcess;
    @Autowired
    private InterfaceInfoSaveController interfaceInfoSaveController;
    
    /**
     * A data source's smallType is compared with this class name, and only a data source of this
     * type may be set on a definition.
     */
    private String dbcpDataSource = "org.apache.commons.dbcp.BasicDataSource";

    @RequestMapping(path = "interfaceYigo2ToXmlController.do", produces = { "text/plain;charset=UTF-8" }, method = { RequestMethod.GET, RequestMethod.POST })
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	List interfaces = this.deployDataAccess.findAllInterfaceList();
		String licErrMsg = LicInfoVerify.verify(
				request, interfaces.size(),
				this.deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		if (!"success".equals(licErrMsg)) {
			return licErrMsg;
		}
		
        String actionType = request.getParameter("actionType");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Map result = new HashMap();
        result.put("result", true);
        try {
            if ("updateSdInterfaceYigo2ToXml".equals(actionType)) {
                String data = request.getParameter("data");

                // 读取前台组织的json格式String数据中的“数据源”节点信息data，data是以key-value形式组成的Map
                Map allData = JSONUtil.fromJsonToMap(data);
                // The dataSourceId is read from the nested data node of the posted JSON. A missing
                // node makes the cast or lookup throw, and the outer catch turns that into result
                // false.
                Map dataSourceMap = this.deployDataAccess.findAllPublicDeployMap("DataSource.json", (String)((Map)allData.get("data")).get("dataSourceId"));
                // Any smallType other than the DBCP class throws, so the posted definition is not
                // saved.
                if(!this.dbcpDataSource.equals(dataSourceMap.get("smallType"))) {
                	throw new RuntimeException("不能设置XA数据源!");
                }
                
                // The server stamps the modification time in the yyyy-MM-dd HH:mm:ss pattern on
                // the posted map before saving it whole.
                allData.put("modifytime", sdf.format(new Date()));
                this.deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);
            }
            else if("createInterfaceJsonFile".equals(actionType)) {
            	String id = request.getParameter("id");
            	String interfaceId = request.getParameter("interfaceId");
            	Map map = this.deployDataAccess.findSdInterfaceDataById(id);
            	String type = (String)map.get("type");
            	String desc = (String)map.get("description");
            	String text = (String)map.get("text");
            	String oldInterfaceId = null;
            	List<Map> resultServiceList = null;
            	Object interfaceObj = map.get("interfaces");
            	// interfaces maps one interface id to the service ids made by the last generation,
            	// both main and processing as written at the end of this branch. Every non-blank
            	// id is deleted first, so regenerating replaces the pair instead of piling up
            	// services.
            	if(interfaceObj != null) {
            		oldInterfaceId = (String)(((Map)interfaceObj).keySet().iterator().next());
            		List<String> serviceIdList = (List<String>)((Map)interfaceObj).get(oldInterfaceId);
            		for(String str:serviceIdList) {
            			if(str != null && !str.equals("")) {
            				this.deployDataAccess.deleteService(oldInterfaceId, str);
            			}
            		}
                }
            	Map fieldMap = this.deployDataAccess.findSdInterfaceByIdAndType(id, type);
            	Map mpServiceMap = null;
            	Yigo2ToXmlServiceFlowMp yigo2ToXmlServiceFlowMp = new Yigo2ToXmlServiceFlowMp(this.businessDataProcess, this.deployDataAccess, this.coreDataAccess);
            	mpServiceMap = yigo2ToXmlServiceFlowMp.yigo2ToXmlServiceMp(fieldMap, this.coreDataAccess, text, desc);
            	Boolean dispatchVM = true;
            	// An interface used before takes precedence over the interfaceId parameter.
            	// Without either, a new interface is created from the generated interface map and
            	// the two generated services are saved under it.
            	if((interfaceId != null && !interfaceId.equals("")) || interfaceObj!=null) {
            		if(interfaceObj != null) {
            			interfaceId = oldInterfaceId;
            		}
            		resultServiceList = this.deployDataAccess.findAllServiceList(interfaceId);
            		Map newService = (Map)yigo2ToXmlServiceFlowMp.getServiceList().get(0);
            		// The generated main service goes to index 0 and the processing service to
            		// index 1, ahead of the interface's existing services. Later steps read the
            		// new services by these positions. For example, with two existing services the
            		// list becomes main, processing, old1, old2.
            		resultServiceList.add(0, newService);
            		if(dispatchVM) {
            			newService = (Map)yigo2ToXmlServiceFlowMp.getServiceList().get(1);
                		resultServiceList.add(1, newService);
            		}
            		this.deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList, this.coreDataAccess.findDefaultMessageProcessors());
            	} else {
            		Map<String, String> resultInterfaceMap = null;
                    // 保存生成的Interface以及服务信息
            		resultInterfaceMap = this.deployDataAccess.saveOrUpdateInterface(yigo2ToXmlServiceFlowMp.getInterfaceMap());
                    if (resultInterfaceMap != null) {
                    	interfaceId = (String)resultInterfaceMap.get("id");
                    }
                    // When the interface save gives no id, resultServiceList stays null and the
                    // request ends with result false.
                    if(interfaceId!=null) {
                    	resultServiceList = this.deployDataAccess.saveOrUpdateServices(interfaceId, yigo2ToXmlServiceFlowMp.getServiceList(), this.coreDataAccess.findDefaultMessageProcessors());
                    }
            	}
            	// Holds the id of the service currently receiving processors: first the processing
            	// service, then the main one.
            	String serviceId = null;
            	if (resultServiceList != null && !resultServiceList.isEmpty()) {
            		// 保存messageProcessor信息
            		if(!dispatchVM){
            			Map mpMap = (Map)mpServiceMap.get(text);
            			List mpNormalList = (List)mpMap.get("normal");
            			if (mpNormalList != null) {
                            serviceId = (String)((Map)resultServiceList.get(0)).get("id");		                
    		                try {
    		                	for (int i = 0; i < mpNormalList.size(); i++) {
    		                		this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpNormalList.get(i), "normal");
    			                }
    		            	} catch (Exception e) {
    		            	    this.deployDataAccess.deleteService(interfaceId, serviceId);
    		            	    throw e;
    		            	}
    		            }
    		            // 多结果的处理
    		            List mpResponseList = (List)mpMap.get("response");
    		            if (mpResponseList != null) {
    		                for (int i = 0; i < mpResponseList.size(); i++) {
    		                    this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, (String)((Map)resultServiceList.get(0)).get("id"), (Map)mpResponseList.get(i), "response");
    		                }
    		            }
            		} else {
            			// 先保存被调度的处理服务
            			Map mpMap = (Map)mpServiceMap.get(text + "_process");
            			// The processing service's processors are stored under the definition's
            			// text plus "_process", apart from the main service's entry under text
            			// alone.
            			List mpNormalList = (List)mpMap.get("normal");
            			serviceId = (String)((Map)resultServiceList.get(1)).get("id");
            			if(mpNormalList != null) {		                
            	                try {
            	                	for (int i = 0; i < mpNormalList.size(); i++) {
                		                this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpNormalList.get(i), "normal");
            		                }
            	            	} catch (Exception e) {
            	            		this.deployDataAccess.deleteService(interfaceId, serviceId);
                	            	this.deployDataAccess.deleteService(interfaceId, (String)((Map)resultServiceList.get(0)).get("id"));
            	            	    throw e;
            	            	}
            	        }
            	        // 多结果的处理
            	        List mpResponseList = (List)mpMap.get("response");
            	        if (mpResponseList != null) {
            	            for (int i = 0; i < mpResponseList.size(); i++) {
            	                this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpResponseList.get(i), "response");
            	            }
            	        }
            	        // 再保存负责调度的主服务
            			mpMap = (Map)mpServiceMap.get(text);
            			mpNormalList = (List)mpMap.get("normal");
            			// Keeps the processing service id before serviceId is switched to the main
            			// service, so the dispatch processors below can point at it.
            			String vmServiceID = serviceId;
            			if(mpNormalList != null) {
            				serviceId = (String)((Map)resultServiceList.get(0)).get("id");
            	                try {
            	                	for (int i = 0; i < mpNormalList.size(); i++) {
            	                		Map messageProcessorMap = (Map)mpNormalList.get(i);
            	                		// Only processors whose smallType is DispatchVMTransformer
            	                		// are redirected; every other normal processor is saved
            	                		// unchanged. They receive this interface and the
            	                		// processing service as their dispatch target.
            	                		if("DispatchVMTransformer".equals(messageProcessorMap.get("smallType"))) {
            	                			// 调度目标指向处理服务
            	                			messageProcessorMap.put("dispatchInterface", interfaceId);
                        	                messageProcessorMap.put("dispatchService", vmServiceID);
            	                		}
                		                this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, messageProcessorMap, "normal");
            		                }
            	            	} catch (Exception e) {
            	            		this.deployDataAccess.deleteService(interfaceId, serviceId);
            	            	    throw e;
            	            	}
            	        }
            	        // 多结果的处理
            	        List fResponseList = (List)mpMap.get("response");
            	        if (fResponseList != null) {
            	            for (int i = 0; i < fResponseList.size(); i++) {
            	                this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)fResponseList.get(i), "response");
            	            }
            	        }
            		}
	                
	
	                // 保存更新结果
	                List<String> serviceIdList = new ArrayList();
	                // Both new ids are recorded, main first and processing second, so the next
	                // generation deletes exactly this pair and keeps the interface's other
	                // services.
	                serviceIdList.add(((Map)resultServiceList.get(0)).get("id").toString());
	                if(dispatchVM) {
	                	serviceIdList.add(((Map)resultServiceList.get(1)).get("id").toString());
	                }
	                Map interfaceServiceMap = new HashMap();
	                interfaceServiceMap.put(interfaceId, serviceIdList);
	                interfaceInfoSaveController.updateLogLocation(interfaceId);
	                map.put("interfaces", interfaceServiceMap);
	                this.deployDataAccess.saveOrUpdateSdInterfaceInfo(map);
            	} else {
            	    // Reached when no service list was obtained, so no processors or write-back
            	    // were saved.
            	    result.put("result", false);
            	}
            }

        } catch (Exception e) {
            result.put("result", false);
            result.put("data", e.getMessage());
            this.logger.error(e.getMessage(), e);
        }

        return JSONUtil.toJson(result);
    }
}
