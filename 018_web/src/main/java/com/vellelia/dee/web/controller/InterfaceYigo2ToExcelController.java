/*
 * Serves one endpoint that checks the license, then either stores a Yigo2-to-Excel definition
 * after validating its data source, or generates a service flow from a stored definition and
 * deploys it. Generation runs Yigo2ToExcelServiceFlowMp to build interface, service and
 * message-processor maps. It saves them through the deploy data access and writes the resulting
 * interface id and service id back into the definition under "interfaces". The next generation
 * reads that entry to delete the services it made before, so the write-back has to be the last
 * step. Any exception inside the action branches is caught and returned as JSON with result false.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.Yigo2ToExcelServiceFlowMp;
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
public class InterfaceYigo2ToExcelController {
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

    @RequestMapping(path = "interfaceYigo2ToExcelController.do", produces = { "text/plain;charset=UTF-8" }, method = { RequestMethod.GET, RequestMethod.POST })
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
            if ("updateSdInterfaceYigo2ToExcel".equals(actionType)) {
                String data = request.getParameter("data");

                // 读取前台组织的json格式String数据中的“数据源”节点信息data，data是以key-value形式组成的Map
                Map allData = JSONUtil.fromJsonToMap(data);
                // The dataSourceId sits in the nested data node of the posted JSON. A missing node
                // or id makes this lookup or cast throw, and the outer catch reports it.
                Map dataSourceMap = this.deployDataAccess.findAllPublicDeployMap("DataSource.json", (String)((Map)allData.get("data")).get("dataSourceId"));
                // Any smallType other than the DBCP class stops the save by throwing, so nothing
                // is written for that definition.
                if(!this.dbcpDataSource.equals(dataSourceMap.get("smallType"))) {
                	throw new RuntimeException("不能设置XA数据源!");
                }
                
                // The modification time is stamped on the server in the yyyy-MM-dd HH:mm:ss
                // pattern before the whole posted map is saved.
                allData.put("modifytime", sdf.format(new Date()));
                this.deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);
            } else if("createInterfaceJsonFile".equals(actionType)) {
            	String id = request.getParameter("id");
            	String interfaceId = request.getParameter("interfaceId");
            	Map map = this.deployDataAccess.findSdInterfaceDataById(id);
            	String type = (String)map.get("type");
            	String desc = (String)map.get("description");
            	String text = (String)map.get("text");
            	String oldInterfaceId = null;
            	List<Map> resultServiceList = null;
            	Object interfaceObj = map.get("interfaces");
            	String serviceId = null;
            	// interfaces holds one entry, mapping the interface id to the ids of the services
            	// generated for it, as written at the end of this branch. Those services are
            	// deleted before regenerating, so repeated generation replaces the service instead
            	// of adding another. Blank ids are skipped.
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
            	Yigo2ToExcelServiceFlowMp yigo2ToExcelServiceFlowMp = new Yigo2ToExcelServiceFlowMp(this.businessDataProcess, this.deployDataAccess, this.coreDataAccess);
            	mpServiceMap = yigo2ToExcelServiceFlowMp.yigo2ToExcelServiceMp(fieldMap, this.coreDataAccess, text, desc);
            	// A previous generation wins over the interfaceId parameter, so the new service
            	// joins the interface it was placed in before. When there is neither, a new
            	// interface is created from the generated interface map.
            	if((interfaceId != null && !interfaceId.equals("")) || interfaceObj != null) {
            		if(interfaceObj != null) {
            			interfaceId = oldInterfaceId;
            		}
            		resultServiceList = this.deployDataAccess.findAllServiceList(interfaceId);
            		Map newService = (Map)yigo2ToExcelServiceFlowMp.getServiceList().get(0);
            		// Inserting at index 0 lets the steps below read the generated service as the
            		// first element of resultServiceList. The interface's existing services are
            		// saved along with it.
            		resultServiceList.add(0, newService);
            		this.deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList, this.coreDataAccess.findDefaultMessageProcessors());
            	} else {
            		Map<String, String> resultInterfaceMap = null;
                    // 保存生成的Interface以及服务信息
            		resultInterfaceMap = this.deployDataAccess.saveOrUpdateInterface(yigo2ToExcelServiceFlowMp.getInterfaceMap());
                    if (resultInterfaceMap != null) {
                    	interfaceId = (String)resultInterfaceMap.get("id");
                    }
                    // If saving the interface gives no id, no services are saved and
                    // resultServiceList stays null, which leads to result false below.
                    if(interfaceId != null) {
                    	resultServiceList = this.deployDataAccess.saveOrUpdateServices(interfaceId, yigo2ToExcelServiceFlowMp.getServiceList(), this.coreDataAccess.findDefaultMessageProcessors());
                    }
            	}
            	if (resultServiceList != null && !resultServiceList.isEmpty()) {
            		// 保存messageProcessor信息
	                Map mpMap = (Map)mpServiceMap.get(text);
	                serviceId = (String)((Map)resultServiceList.get(0)).get("id");
	                List mpNormalList = (List)mpMap.get("normal");
	                if (mpNormalList != null) {		                
		                try {
		                	for (int i = 0; i < mpNormalList.size(); i++) {
			                    this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpNormalList.get(i), "normal");
			                }
		            	} catch (Exception e) {
		            	    this.deployDataAccess.deleteService(interfaceId, serviceId);
		            	    throw e;
		            	}
	                }
	                List mpExceptionList = (List)mpMap.get("exception");
	                // The first exception processor already stored for the new service becomes the
	                // parent of each generated exception processor that has an upNode value, so
	                // this list must not be empty.
	                List<Map> expDefaultMp = this.deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "exception");
	                String firstMpId = (String)expDefaultMp.get(0).get("id");
	                if (mpExceptionList != null) {
	                	for (int i = 0; i < mpExceptionList.size(); i++) {
	                		// 设置通配异常的上级父节点
	                		if(((Map)mpExceptionList.get(i)).get("upNode")!=null) {
	                			((Map)mpExceptionList.get(i)).put("upNode", firstMpId);
		                	}
		                    this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, (Map)mpExceptionList.get(i), "exception");
		                }
	                }
	                List mpResponseList = (List)mpMap.get("response");
	                if (mpResponseList != null) {
	                	for (int i = 0; i < mpResponseList.size(); i++) {
		                    this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, (String)((Map)resultServiceList.get(0)).get("id"), (Map)mpResponseList.get(i), "response");
		                }
	                }
	                
	
	                // 保存更新结果
	                List<String> serviceIdList = new ArrayList();
	                // Only the new service id is recorded, so the next generation deletes exactly
	                // this service and leaves the interface's other services in place.
	                serviceIdList.add(((Map)resultServiceList.get(0)).get("id").toString());
	                Map interfaceServiceMap = new HashMap();
	                interfaceServiceMap.put(interfaceId, serviceIdList);
	                interfaceInfoSaveController.updateLogLocation(interfaceId);
	                map.put("interfaces", interfaceServiceMap);
	                this.deployDataAccess.saveOrUpdateSdInterfaceInfo(map);
            	} else {
            	    // Reached when no service list came back, for example when the interface save
            	    // produced no id.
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
