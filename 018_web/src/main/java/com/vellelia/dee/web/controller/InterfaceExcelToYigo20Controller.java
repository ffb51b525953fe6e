/*
 * Serves one HTTP endpoint that, once LicInfoVerify accepts the request given the interface count
 * and service sizes, either saves a simple-deploy record sent as JSON or builds services and
 * message processors from a stored record. The build deletes the services the record already
 * points at and keeps copies of them. It then asks Excel2Yigo20ServiceFlowMp for the interface,
 * service list and processor map, saves the services under a new or existing interface, saves each
 * service's processors, and writes the interface and service ids back into the record. Any
 * exception restores the deleted copies through putBackServices and makes the reply's result
 * false.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.Excel2Yigo20ServiceFlowMp;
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

/**
 * 
 * 处理Excel转Yigo2.0简单编排相关请求
 *
 */
@RestController
public class InterfaceExcelToYigo20Controller {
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
	 * Returns the LicInfoVerify message as plain text when it is not "success"; otherwise returns
	 * a JSON map whose result is true unless an exception is caught or no services were saved. A
	 * missing or unknown actionType does no work and returns result true.
	 */
	@RequestMapping(path={"interfaceExcelToYigo20Controller.do"},produces = "text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		List interfaces = deployDataAccess.findAllInterfaceList();
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess
				.findAllServiceSizeByInterfaceName(interfaces));
		if(!"success".equals(licErrMsg)){
			return licErrMsg;
		}
		
		String actionType = request.getParameter("actionType");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map result = new HashMap();
		result.put("result", true);
		// Both lists are filled together, so the processors at index i belong to the service at
		// index i, which putBackServices relies on.
		List<Map> oldServices = new ArrayList<Map>();
		List<Map> oldProcessors = new ArrayList<Map>();
		try{
			if("updateSdInterfaceExcelToYigo20".equals(actionType)){
				String data = request.getParameter("data");
				Map allData = JSONUtil.fromJsonToMap(data);
				// The server time overrides any modifytime the client put in data.
				allData.put("modifytime",sdf.format(new Date()));
				deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);
			}else if("createInterfaceJsonFile".equals(actionType)){
				String id = request.getParameter("id");
				String interfaceId = request.getParameter("interfaceId");
				Map map = deployDataAccess.findSdInterfaceDataById(id);
				String type = (String) map.get("type");
				String desc = (String) map.get("description");
				String text = (String) map.get("text");
				String oldInterfaceId = null;
				Map mpServiceMap = null;
				List<Map> resultServiceList = null;
				Object interfaceObj = map.get("interfaces");
				if(interfaceObj != null){
					// Only the first key of the record's interfaces map is used; its value is the
					// list of service ids from an earlier build.
					oldInterfaceId = (String)((Map) interfaceObj).keySet().iterator().next();
					List<String> serviceIdList = (List<String>) ((Map) interfaceObj).get(oldInterfaceId);
					for(String str: serviceIdList){
						// Null and empty ids are skipped.
						if(str != null && !str.equals("")){
							// kept to be put back if the new services cannot be made
							Map oldService = deployDataAccess.findServiceMapByInterfaceId(oldInterfaceId, str);
							// A service that cannot be found is not kept, but deleteService is
							// still called for its id.
							if(oldService != null){
								oldServices.add(oldService);
								oldProcessors.add(deployDataAccess.findServiceMessageProcessor(oldInterfaceId, str));
							}
							deployDataAccess.deleteService(oldInterfaceId, str);
						}
					}
				}
				Map fieldMap = deployDataAccess.findSdInterfaceByIdAndType(id,type);
				Excel2Yigo20ServiceFlowMp excel2Yigo20ServiceFlowMp = new Excel2Yigo20ServiceFlowMp(businessDataProcess,coreDataAccess,deployDataAccess);
				mpServiceMap = excel2Yigo20ServiceFlowMp.excel2Yigo20ServiceMp(fieldMap, coreDataAccess, text, desc);
				// With dispatchVM true, two services are built, at list indexes 0 and 1; the
				// second takes the processors stored under text + "_process".
				Boolean dispatchVM = Boolean.parseBoolean(fieldMap.get("dispatchVM").toString());
				// A new interface is created only when the request gives no interfaceId and the
				// record has none; otherwise the record's own interface takes precedence over the
				// request parameter.
				if((interfaceId == null || interfaceId.equals("")) && interfaceObj == null){
					Map<String,String> resultInterfaceMap = null;
					resultInterfaceMap = deployDataAccess.saveOrUpdateInterface(excel2Yigo20ServiceFlowMp.getInterfaceMap());
					if(resultInterfaceMap != null){//新建接口
						interfaceId = resultInterfaceMap.get("id");
					}
					if(interfaceId != null){
						// resultServiceList stays null when saving the interface returns no id,
						// which later sets result to false.
						resultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId, excel2Yigo20ServiceFlowMp.getServiceList(),coreDataAccess.findDefaultMessageProcessors());
					}
				}else{//处理不为空的情况
					if(interfaceObj != null){interfaceId = oldInterfaceId;}
					// The new services go to the front of the interface's existing list so later
					// steps find them at indexes 0 and 1; e.g. existing [A, B] with dispatchVM
					// gives [new, newProcess, A, B].
					resultServiceList = deployDataAccess.findAllServiceList(interfaceId);
					Map newService = (Map)excel2Yigo20ServiceFlowMp.getServiceList().get(0);
					resultServiceList.add(0, newService);
					if(dispatchVM){
						newService = (Map)excel2Yigo20ServiceFlowMp.getServiceList().get(1);
						resultServiceList.add(1, newService);
					}
					deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList,coreDataAccess.findDefaultMessageProcessors());
				}
				//能获取到id，才做下面处理操作
				if(resultServiceList != null && !resultServiceList.isEmpty()){
					// Without dispatchVM, only the normal processors of the text entry are saved,
					// on the service at index 0; on failure that service is deleted and the
					// exception is rethrown to the outer handler.
					if(!dispatchVM){
						Map mpMap = (Map)mpServiceMap.get(text);
						List mpNormalList = (List)mpMap.get("normal");
						if(mpNormalList != null){
							String str = (String) resultServiceList.get(0).get("id");
							try {
								for(int i = 0;i < mpNormalList.size();i++){
									deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, str, (Map)mpNormalList.get(i),"normal");
								}
							}catch(Exception e){
								deployDataAccess.deleteService(interfaceId, str);
								throw e;
							}
						}
					}else{
						// The process service is filled first because its id must be set on the
						// dispatching service's DispatchVMTransformer below.
						Map mpMap = (Map)mpServiceMap.get(text + "_process");
						List mpNormalList = (List)mpMap.get("normal");
						String str = (String) resultServiceList.get(1).get("id");
						if(mpNormalList != null){
							try {
								for(int i = 0;i < mpNormalList.size();i++){
									deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, str, (Map)mpNormalList.get(i),"normal");
								}
							}catch(Exception e){
								deployDataAccess.deleteService(interfaceId, str);
								// A failure here removes both new services before rethrowing.
								deployDataAccess.deleteService(interfaceId, (String) resultServiceList.get(0).get("id"));
								throw e;
							}
						}
						
						mpMap = (Map)mpServiceMap.get(text);
						mpNormalList = (List)mpMap.get("normal");
						String vmServiceID = str;
						if(mpNormalList != null){
							str = (String) resultServiceList.get(0).get("id");
							try {
								for(int i = 0;i < mpNormalList.size();i++){
									Map messageProcessorMap = (Map)mpNormalList.get(i);
									// Each DispatchVMTransformer is pointed at the process service
									// of the same interface before being saved on the service at
									// index 0.
									if("DispatchVMTransformer".equals(messageProcessorMap.get("smallType"))){
										messageProcessorMap.put("dispatchInterface", interfaceId);
										messageProcessorMap.put("dispatchService", vmServiceID);
									}
									deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, str, messageProcessorMap,"normal");
								}
							}catch(Exception e){
								deployDataAccess.deleteService(interfaceId, str);
								throw e;
							}
						}
					}
					// The interfaces entry is rebuilt as interface id to the one or two new
					// service ids, the form read at the start of the next build.
					List<String> serviceIdList = new ArrayList<>();
					serviceIdList.add(resultServiceList.get(0).get("id").toString());
					if(dispatchVM){
						serviceIdList.add(resultServiceList.get(1).get("id").toString());
					}
					Map interfaceServiceMap = new HashMap();
					interfaceServiceMap.put(interfaceId, serviceIdList);
					interfaceInfoSaveController.updateLogLocation(interfaceId);
					map.put("interfaces", interfaceServiceMap);
					deployDataAccess.saveOrUpdateSdInterfaceInfo(map);
				}else{
					// Reached when no services were saved, for example when creating the interface
					// returned no id.
					result.put("result", false);
				}
			}
		}catch(Exception e){
			// Restoring runs before the error is reported; an exception thrown while restoring is
			// not caught here and leaves handleRequest.
			putBackServices(oldServices, oldProcessors);
			result.put("result", false);
			result.put("data",e.getMessage());
			logger.error(e.getMessage(), e);
		}
		return JSONUtil.toJson(result);
	}

	/** Puts the deleted services back, each unless a service of its name is in its interface again. */
	private void putBackServices(List<Map> oldServices, List<Map> oldProcessors){
		for(int i = 0; i < oldServices.size(); i++){
			Map oldService = oldServices.get(i);
			String interfaceId = (String) oldService.get("parentId");
			boolean taken = false;
			// Every service is scanned and compared by text, without stopping at the first match.
			for(Object service : deployDataAccess.findAllServiceList(interfaceId)){
				taken |= oldService.get("text").equals(((Map) service).get("text"));
			}
			if(!taken){
				deployDataAccess.saveOrUpdateService(interfaceId, oldService, null);
				// The stored processors are saved again under the old service id.
				deployDataAccess.saveOrUpdateMessageProcessorList(interfaceId, (String) oldService.get("id"), oldProcessors.get(i));
			}
		}
	}
	
}
