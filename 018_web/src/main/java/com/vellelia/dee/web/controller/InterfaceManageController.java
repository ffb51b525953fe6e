/*
 * Exposes one endpoint that either deletes compiled interface configs or compiles them, once the
 * license check passes. The "interfaceList" parameter is parsed as a JSON list and used by both
 * paths. "build_del" calls deleteBuildXml; any other actionType is passed with the injected
 * services and config generator to ConfigFileCompileUtil.buildConfigFile, whose text is returned
 * as is.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.ConfigFileCompileUtil;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 编译接口配置文件或删除已编译的配置
 */
@RestController
public class InterfaceManageController {
	
	protected transient Log logger = LogFactory.getLog(getClass());
	
	@Autowired
	private BusinessDataProcess businessDataProcess;
	
	@Autowired
	private ICoreDataAccess coreDataAccess;
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	@Autowired
	private GenerateAndCreateBokeDeeConfig createBokeDeeConfig;
	
	final private String ACTIONTYPE = "actionType";
	
	@RequestMapping(path={"interfaceManageController.do"},produces = "text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) {
		List interfaces = deployDataAccess.findAllInterfaceList();
		// A license reply other than "success" is returned instead of doing any work.
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess
				.findAllServiceSizeByInterfaceName(interfaces));
		if(!"success".equals(licErrMsg)){
			return licErrMsg;
		}
		String interfaceLs = request.getParameter("interfaceList");
		// The list is parsed before the action is chosen, so both branches act on the same
		// interfaces.
		List interfaceList = JSONUtil.fromJson(interfaceLs, List.class);
		String actionType = request.getParameter(ACTIONTYPE);
		String result = "success";
		if("build_del".equals(actionType)){
			// The delete path answers only "success" or "fail".
			if(!deployDataAccess.deleteBuildXml(interfaceList)){
				result = "fail";
			}
			return result;
		}
		// actionType is not checked here; every value other than "build_del", including null, goes
		// to the compile utility.
		result = ConfigFileCompileUtil.buildConfigFile(deployDataAccess, coreDataAccess, businessDataProcess, createBokeDeeConfig, actionType, interfaceList);
		return result.toString();
	}
}
