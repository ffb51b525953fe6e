/*
 * Serves one HTTP endpoint that, once LicInfoVerify accepts the request given the interface count
 * and service sizes, either saves a simple-deploy record sent as JSON or passes a stored record to
 * the generator that SimpleDeployFactory picks by the record's type. After generation, the log
 * location of the record's interface is updated. Failures are caught, logged and reported as
 * result false with the exception message.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.newSimpleDeploy.SimpleDeployFactory;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.text.SimpleDateFormat;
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
 * 用于处理简单编排相关请求
 *
 */
@RestController
public class InterfaceNewSimpleConfigController {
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
	 * JSON, and a missing or unknown actionType returns result true with no work done.
	 */
	@RequestMapping(path={"interfaceYuController.do"},produces = "text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List interfaces = deployDataAccess.findAllInterfaceList();
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess
				.findAllServiceSizeByInterfaceName(interfaces));
		if(!"success".equals(licErrMsg)){
			return licErrMsg;
		}
		
		String actionType = request.getParameter("actionType");
		Map result = new HashMap();
		result.put("result", true);
		try{
			if("updateSdInterface".equals(actionType)){
				String data = request.getParameter("data");
				Map allData = JSONUtil.fromJsonToMap(data);
				// The server time overrides any modifytime sent in data.
				allData.put("modifytime",sdf.format(new Date()));
				deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);
			}else if("createInterfaceJsonFile".equals(actionType)){
				String id = request.getParameter("id");
				String interfaceId = request.getParameter("interfaceId");
				Map map = deployDataAccess.findSdInterfaceDataById(id);
				String type = (String) map.get("type");
				String yu_name = (String) map.get("text");
				String yu_desc = (String) map.get("description");
				// The record's type drives both this field lookup and the choice of generator, so
				// a single type value selects the whole build.
				Map fieldMap = deployDataAccess.findSdInterfaceByIdAndType(id,type);
				SimpleDeployFactory.getYuImpl(type)
						.generateInterfacceFile(deployDataAccess, coreDataAccess, businessDataProcess, fieldMap , yu_name, yu_desc, map,interfaceId);
				// Requires the record's interfaces map to hold at least one key after generation;
				// the first key names the interface whose log location is updated.
				interfaceInfoSaveController.updateLogLocation((String) ((Map) map.get("interfaces")).keySet().iterator().next());
			}
		}catch(Exception e){
			// The caught exception's message goes back to the client in data, and the full stack
			// trace goes to the log.
			result.put("result", false);
			result.put("data",e.getMessage());
			logger.error(e.getMessage(), e);
		}
		return JSONUtil.toJson(result);
	}
	
}
