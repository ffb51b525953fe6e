/*
 * Handles configuration file sync requests. service first checks the licence against the number of
 * interfaces and their services, and returns the verifier's message unless it is "success". It
 * then dispatches on actionType to read the sync log for a date, notify listed client IPs, or
 * report the sync type or the client IPs, each through the server-side object that SyncRealization
 * supplies. Every outcome except a licence failure comes back as JSON with a boolean result and a
 * data field.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.configfilesync.SyncRealization;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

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
 * 配置文件同步Controller
 * <pre>配置文件同步相关的功能</pre>.
 */
@RestController
public class ConfigFileSyncController{

	// 日志输出工具
	private final Log logger = LogFactory.getLog(this.getClass());
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	@Autowired
	private SyncRealization sr;
	
	@RequestMapping(path = "configFileSyncController.do", produces = "text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String service(HttpServletRequest request, HttpServletResponse response) {
		List interfaces = deployDataAccess.findAllInterfaceList();
		// 验证licence
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		if (!"success".equals(licErrMsg)) {
			return licErrMsg;
		}
		
		String actionType = request.getParameter("actionType");
		// 返回信息
		Map result = new HashMap();
		// result starts true and is set false for an unknown action or any exception, whose
		// message then becomes data.
		result.put("result", true);
		
		try {
			if ("getUpdateConfigLog".equals(actionType)) {// 获取配置文件同步日志信息
				String date = request.getParameter("date");
				result.put("data", sr.getSyncServerMethod().getSyncLogFile(date));
			} else if ("noticeClientUpdate".equals(actionType)) {// 通知指定的已连接客户端进行配置文件同步
				// ips is a JSON array parsed into a List before it is passed on.
				List iplist = (List) JSONUtil.fromJson(request.getParameter("ips"), List.class);
				sr.getSyncServerMethod().noticeClientUpdate(iplist);
				result.put("data", "\u5df2\u7ecf\u6210\u529f\u901a\u77e5\u5df2\u8fde\u63a5\u6267\u884c\u7aef\u540c\u6b65\u914d\u7f6e\u6587\u4ef6!");
			} else if ("getSyncType".equals(actionType)) {// 获取服务端同步方式
				result.put("data", sr.getSyncServerMethod().getSyncType());
			} else if ("getClientIPs".equals(actionType)) {// 获取客户端IP
				result.put("data", sr.getSyncServerMethod().getClientIPs());
			} else {
				result.put("result", false);
				result.put("data", "\u8bf7\u6c42\u7684action\u4e0d\u5b58\u5728!");
			}
		} catch (Exception e) {
			result.put("result", false);
			result.put("data", e.getMessage());
			logger.error(e.getMessage(), e);	
		}
		
		return JSONUtil.toJson(result);
	}

	/**
	 * Follows getCause recursively down to the innermost throwable, and returns the argument
	 * itself when it has no cause.
	 */
	public Throwable getRootException(Throwable e) {
		if (e.getCause() != null) {
			return getRootException(e.getCause());
		}
		return e;
	}

}
