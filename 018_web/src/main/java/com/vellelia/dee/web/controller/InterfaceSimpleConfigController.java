/*
 * Serves the endpoint for Sd interface records. After the same licence check on interface count
 * and service sizes, it branches on actionType to list, fetch or delete these records, or to read
 * Yigo configuration through YigoServlet. Past the licence check, each reply is a JSON object. Its
 * result flag is false only when an exception was caught, and the payload or error message sits
 * under data. For the listing, each record's interfaces map of interface id to service ids becomes
 * display text through idToText.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.InterfaceTextComparator;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.YigoServlet;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.Collections;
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
 * 网页版接口的相关操作类
 */
@RestController
public class InterfaceSimpleConfigController {
	protected transient Log logger = LogFactory.getLog(getClass()); 
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	@RequestMapping(path = "interfaceSimpleConfigController.do", produces = "text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request,HttpServletResponse response ) throws Exception {
	    
	    List interfaces = deployDataAccess.findAllInterfaceList();
	    String licErrMsg = LicInfoVerify.verify(request,interfaces.size(),deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
        if (!"success".equals(licErrMsg)) {
            return licErrMsg;
        }
		String actionType = request.getParameter("actionType");
		Map result = new HashMap(); // 返回来前台的Map
		// Starts true and is flipped only in the catch block. Delete actions leave data absent.
		result.put("result", true);
		
		try {
			if("getAllSdInterfaces".equals(actionType)) {
				List<Map> json = deployDataAccess.getAllSdInterfaces();
				// The list is sorted with InterfaceTextComparator first. Each record's interfaces
				// value is then replaced in place by a string, which is empty when the record has
				// no interfaces key.
				Collections.sort(json,new InterfaceTextComparator());
				for (Map obj : json) {
					Map map;
					String str = "";
					if (obj.containsKey("interfaces")) {
						map = (Map) obj.get("interfaces");
						str=idToText(deployDataAccess, map);
					}
					obj.put("interfaces", str);
				}
				result.put("data", json);
			}else if("delOneSdInterface".equals(actionType)) {
				String id = request.getParameter("id");
				String type = request.getParameter("type");
				deployDataAccess.delSdInterface(id, type);
			}else if("getDetailSdInterfaceByIdAndType".equals(actionType)) {
				String id = request.getParameter("id");
				String type = request.getParameter("type");
				Map m = deployDataAccess.findSdInterfaceByIdAndType(id, type);
				result.put("data", m);
			}else if("getYiGokeyinfo_2".equals(actionType)) {
				String url = request.getParameter("url");
				String key = request.getParameter("key");
				// The url, key and data access go to getYigoConfig, and the returned map is sent
				// under data.
				Map map = YigoServlet.getYigoConfig(url, key,deployDataAccess);
				result.put("data", map);
			}else if("delInterfaceAndServiceId".equals(actionType)) {
				String id = request.getParameter("id");
				deployDataAccess.delSdInterfaceAndServiceId(id);
			}
		} catch (Exception e) {
			result.put("result", false);
			result.put("data", e.getMessage());
			logger.error(e.getMessage(), e);
		}
		
		return JSONUtil.toJson(result);
	}

	/**
	 * For each interface id found, appends "接口：" and the interface's text, then " 服务：", then each
	 * found service's text followed by two spaces, and ends with </br>. Ids that are no longer
	 * found append a deletion notice instead. For example, {i1:[s1,s2]} with names A, B and C
	 * gives "接口：A 服务：B  C  </br>".
	 */
	public String idToText(IDeployDataAccess deployDataAccess, Map<String, List<String>> map) {
		StringBuffer sbBuffer = new StringBuffer();
		List<String> idList = null;
		String interfaceName = "";
		String serviceName = "";
		try {
			for (String interfaceId : map.keySet()) {
				if(deployDataAccess.findIntercaceById(interfaceId) != null) {
					interfaceName=deployDataAccess.findIntercaceById(interfaceId).get("text").toString();
					sbBuffer.append("接口：" + interfaceName);
					sbBuffer.append(" 服务：");
					idList = map.get(interfaceId);
					
					for (String serviceId : idList) {
						if(deployDataAccess.findServiceMapByInterfaceId(interfaceId, serviceId)!=null) {
							serviceName = deployDataAccess.findServiceMapByInterfaceId(interfaceId, serviceId).get("text").toString();
							sbBuffer.append(serviceName + "  ");
						}else {
							sbBuffer.append("关联的服务在接口配置" + interfaceName + "接口中已被删除");
						}
					}
					sbBuffer.append("</br>");
				}else {
					sbBuffer.append("关联的接口在接口配置中已被删除");
				}
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			// When called from handleRequest, the wrapped exception reaches its catch block, which
			// answers with result false and the message.
			throw new RuntimeException(e);
		}
		return sbBuffer.toString();
	}
}
