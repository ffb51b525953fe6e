/*
 * Serves one endpoint, and actionType picks one of two tasks for an XML-based interface setup. One
 * renders the setup into XML and Smooks configuration text and saves it on the sd_interface
 * record. The other generates one service and its message processors from that record with
 * Xml2Yigo2ServiceFlowMp. Generation deletes the service the record last produced but first keeps
 * a copy of it and its processors, and putBackService restores that copy if a later step throws.
 * Errors come back as JSON with result false and the message.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.Xml2Yigo2ServiceFlowMp;
import com.vellelia.dee.web.simpleDeploy.util.YigoFieldTypeMapping;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.freemarker.FreeMarkerEngine;

import java.io.InputStream;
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
public class InterfaceSimpleConfigXmlToYigo20Controller {

	private final Log logger = LogFactory.getLog(this.getClass());

	@Autowired
	private ICoreDataAccess coreDataAccess;

	@Autowired
	private IDeployDataAccess deployDataAccess;

	@Autowired
	private BusinessDataProcess businessDataProcess;
	@Autowired
	private InterfaceInfoSaveController interfaceInfoSaveController;

	@RequestMapping(path = "interfaceSimpleConfigXmlToYigo20Controller.do" ,produces = {"text/plain;charset=UTF-8"},method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Any license answer other than "success" is returned as the plain response text before
		// any action runs.
		List interfaces = deployDataAccess.findAllInterfaceList();
		String licErrMsg = LicInfoVerify.verify(request,interfaces.size(),deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
        if (!"success".equals(licErrMsg)){
            return licErrMsg;
        }
        String actionType = request.getParameter("actionType");
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map result = new HashMap();
        result.put("result", true);
        // These hold the deleted service and its processors so the outer catch can restore them;
        // both stay null when the record names no earlier service.
        Map oldService = null;
        Map oldProcessors = null;
        try{
        	if ("updateSdInterfaceByIdAndType_2".equals(actionType)) { //更新sd_interface配置数据并将数据解析freemarker渲染成xml转换smooks和xml配置信息
        		String data = request.getParameter("data");
        		Map allData = JSONUtil.fromJsonToMap(data);
        		// This shallow copy keeps the converted _store lists and tableNames added below
        		// out of the saved allData.
        		Map map = new HashMap<>((Map)allData.get("data"));
        		allData.put("modifytime", sdf.format(new Date()));
        		String[] billTables = map.get("billTable").toString().split(",");

        		for (String s : billTables) {
        			// The field list "<table>_store" of each comma-separated bill table has its
        			// types converted for XML before rendering.
        			map.put(s + "_store", YigoFieldTypeMapping.yigoTypeToXmlType(coreDataAccess, (List<Map<String, String>>)map.get(s + "_store")));
        		}
        		String parsedXml = null;
                map.put("tableNames", map.get("billTable").toString().split(","));  //将多张主表的表名转换成数组,封装到map里面
				FreeMarkerEngine engine = new FreeMarkerEngine();
                // 将数据设置到模板
				engine.setModel("freeMarkerData", map);
				engine.setModel("cdataStart", "<![CDATA[");
				engine.setModel("cdataEnd", "]]>");
				// 获取模板信息
				try ( InputStream file = coreDataAccess
						.getSdInterfacesFtlFile("xmlConfig_yigo2.ftl");InputStream smooksFile = coreDataAccess
						.getSdInterfacesFtlFile("smooksConfig_yigo2.ftl")) {
					// 转换成字符串
					parsedXml = engine.parseString(file, "UTF-8");
					// The rendered XML is returned as xmlData and kept in the session; the Smooks
					// text rendered next from the same model is saved into the original data map
					// as smooksConfig.
					request.getSession().setAttribute("xmlData", parsedXml);
					result.put("xmlData",parsedXml);
					//再根据freemarker数据生成解析入口smooks配置文件
					parsedXml = engine.parseString(smooksFile, "UTF-8");
					((Map)allData.get("data")).put("smooksConfig", parsedXml);
            		deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);

				}
        		
        	} else if ("createInterfaceJsonFile".equals(actionType)) { //生成xml接口流
				String id = request.getParameter("id");
				String interfaceId = request.getParameter("interfaceId");
				Map map = deployDataAccess.findSdInterfaceDataById(id);
				String type = (String) map.get("type");
				String desc = (String) map.get("description");
				String text = (String) map.get("text");
				String oldInterfaceId = null;
				String serviceId = null;
				Map mpServiceMap = null;
				List<Map> resultServiceList = null;
				Object interfaceObj = map.get("interfaces");
				if (interfaceObj != null) {
					oldInterfaceId = (String) ((Map) interfaceObj).keySet().iterator().next();
					// Only the first service id recorded for the interface is taken; its map and
					// its processors are read before deleteService so they can be put back.
					serviceId = (String)((List)((Map)interfaceObj).get(oldInterfaceId)).get(0);
					// 新服务生成失败时放回旧服务
					oldService = deployDataAccess.findServiceMapByInterfaceId(oldInterfaceId, serviceId);
					oldProcessors = deployDataAccess.findServiceMessageProcessor(oldInterfaceId, serviceId);
					deployDataAccess.deleteService(oldInterfaceId, serviceId);
				}
				if ((interfaceId == null) || (interfaceId.equals(""))){//表示新建接口
					if (interfaceObj == null) { //首先要新建接口
						Xml2Yigo2ServiceFlowMp xml2Yigo2ServiceFlowMp = new Xml2Yigo2ServiceFlowMp(businessDataProcess, coreDataAccess,
								deployDataAccess);
						Map fieldMap = deployDataAccess.findSdInterfaceByIdAndType(id, type);
						// 新建并自动关联接口服务
						mpServiceMap = xml2Yigo2ServiceFlowMp.xml2Yigo2ServiceMp(fieldMap, text, desc);
						Map<String,String> resultInterfaceMap = null;
						resultInterfaceMap = deployDataAccess.saveOrUpdateInterface(xml2Yigo2ServiceFlowMp.getInterfaceMap());
						if (resultInterfaceMap != null) {
							interfaceId = resultInterfaceMap.get("id");
						}
						if (interfaceId != null) {
							resultServiceList = deployDataAccess.saveOrUpdateServices(interfaceId,
									xml2Yigo2ServiceFlowMp.getServiceList(),coreDataAccess.findDefaultMessageProcessors());
						}
					}else {
						interfaceId = oldInterfaceId;
						Xml2Yigo2ServiceFlowMp xml2Yigo2ServiceFlowMp = new Xml2Yigo2ServiceFlowMp(businessDataProcess, coreDataAccess,
								deployDataAccess);
						Map fieldMap = deployDataAccess.findSdInterfaceByIdAndType(id, type);
						// 新建并自动关联接口服务
						mpServiceMap = xml2Yigo2ServiceFlowMp.xml2Yigo2ServiceMp(fieldMap, text, desc);
						resultServiceList = deployDataAccess.findAllServiceList(interfaceId);
						// The single generated service is inserted at index 0 of the interface's
						// existing services, and later steps read the service id from get(0).
						Map newService = (Map)xml2Yigo2ServiceFlowMp.getServiceList().get(0);
						resultServiceList.add(0, newService);
						deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList,coreDataAccess.findDefaultMessageProcessors());
					}
				}else {
					Xml2Yigo2ServiceFlowMp xml2Yigo2ServiceFlowMp = new Xml2Yigo2ServiceFlowMp(businessDataProcess, coreDataAccess,
							deployDataAccess);
					Map fieldMap = deployDataAccess.findSdInterfaceByIdAndType(id, type);
					// 新建并自动关联接口服务
					mpServiceMap = xml2Yigo2ServiceFlowMp.xml2Yigo2ServiceMp(fieldMap, text, desc);
					if (interfaceObj != null) {
						interfaceId = oldInterfaceId;
					}
					resultServiceList = deployDataAccess.findAllServiceList(interfaceId);
					Map newService = (Map)xml2Yigo2ServiceFlowMp.getServiceList().get(0);
					resultServiceList.add(0, newService);
					deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList,coreDataAccess.findDefaultMessageProcessors());
				}
				if((resultServiceList != null) && (!resultServiceList.isEmpty())){
					// Processors are looked up by the record's text; if saving a normal processor
					// fails, the new service is deleted before the exception reaches
					// putBackService.
					Map mpMap = (Map)mpServiceMap.get(text);
					List mpNormalList = (List)mpMap.get("normal");
					if (mpNormalList != null) {
						try {
							for(int i=0; i<mpNormalList.size(); i++) {
								deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, (String)resultServiceList.get(0).get("id"), (Map)mpNormalList.get(i), "normal");
							}
						} catch (Exception e) {
							deployDataAccess.deleteService(interfaceId, (String)resultServiceList.get(0).get("id"));
							throw e;
						}
					}
					List mpResponseList = (List)mpMap.get("response");
					if (mpResponseList != null) {
						for(int i=0; i<mpResponseList.size(); i++) {
							deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, (String)resultServiceList.get(0).get("id"), (Map)mpResponseList.get(i), "response");
						}
					}
					// 修改sd_interface表 interfaces字段,方便返回列表查询之用
					List<String> serviceIdList = new ArrayList<>();
					// Only this service id is recorded, so it is the one deleted, and kept for
					// restoring, on the next run.
					serviceIdList.add(resultServiceList.get(0).get("id").toString());
					Map interfaceServiceMap = new HashMap();
					interfaceServiceMap.put(interfaceId, serviceIdList);
					interfaceInfoSaveController.updateLogLocation(interfaceId);
					map.put("interfaces", interfaceServiceMap);
					deployDataAccess.saveOrUpdateSdInterfaceInfo(map);
				}else{
					result.put("result", false);
				}
			}
		}catch(Exception e) {
			// Runs for a failure in either action, and does nothing unless a service was deleted
			// above.
			putBackService(oldService, oldProcessors);
			result.put("result", false);
			result.put("data", e.getMessage());
			logger.error(e.getMessage(), e);
		}
        return JSONUtil.toJson(result);
    }

	/** Puts the deleted service back, unless a service of its name is in its interface again. */
	private void putBackService(Map oldService, Map oldProcessors) {
		if (oldService == null) {
			return;
		}
		// The owning interface comes from the saved service's parentId; a service already there
		// with the same text stops the restore.
		String interfaceId = (String) oldService.get("parentId");
		for (Object service : deployDataAccess.findAllServiceList(interfaceId)) {
			if (oldService.get("text").equals(((Map) service).get("text"))) {
				return;
			}
		}
		// The service is written back before its processor list, under the service's own saved id.
		deployDataAccess.saveOrUpdateService(interfaceId, oldService, null);
		deployDataAccess.saveOrUpdateMessageProcessorList(interfaceId, (String) oldService.get("id"), oldProcessors);
	}

    
}
