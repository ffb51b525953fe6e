/*
 * Exposes a JSON POST endpoint that dispatches on the actionType query parameter to OpenApiManage,
 * after checking the Sign and App_Key headers against the raw body. Actions sent a JSON object
 * return a map under "data". Actions sent a JSON array, and interfaceList, return a list under
 * "dataList". Any exception becomes code "E" with its message, and both outcomes are sent with
 * HTTP 200.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.openapi.OpenApiManage;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OpenApiController {

	private Log logger = LogFactory.getLog(getClass());

	//S：成功   E：失败
	private String success = "S";
	private String fail = "E";
	
	/**
	 * Accepted actionType values, each compared to the query parameter to choose the branch.
	 */
	private String ERRORLOG = "errorLog";
	private String RUNTIMELOG = "runtimeLog";
	private String SERVICERETRY = "serviceRetry";
	private String INTERFACESTATUSCHANGE = "interfaceStatusChange";
	private String SERVICELIST = "serviceList";
	private String INTERFACELIST = "interfaceList";
	private String INTERFACEKEYNAME = "interfaceKeyName";
	
	@Autowired
	OpenApiManage openApiManage;

	/**
	 * Matches only requests whose content-type header is application/json.
	 */
	@RequestMapping(path = "openApi", headers = "content-type=application/json", produces = "application/json", method = RequestMethod.POST)
	public ResponseEntity<String> handleMessage(HttpServletRequest request, HttpServletResponse response) {
		//***********************返回结果MAP******************
		//"msg", msg
		//"code", "S" / "E"
		//"dataList", list<Map<String, Object>>
		//"data", Map<String, Object>
		Map<String, Object> result = new HashMap<String, Object>();
		//*************************************************************************
		
		List<Map<String, Object>> dataList = null;
		Map mapData = null;
		String actionType = request.getParameter("actionType");
		// The body is read once, in full, as UTF-8. The same text is used for the signature check
		// and for JSON parsing. The stream is closed when the block ends.
		try (InputStream is = request.getInputStream();) {
			String jsonStr = IOUtils.toString(is, "UTF-8");
			
			//验签
			openApiManage.checkRequest(request.getHeader("Sign"), jsonStr, request.getHeader("App_Key"));
			
			// These four actions expect the body to be a JSON object.
			if (ERRORLOG.equals(actionType) || RUNTIMELOG.equals(actionType) || SERVICERETRY.equals(actionType) || INTERFACEKEYNAME.equals(actionType)) {
				Map map = (HashMap) JSONUtil.fromJson(jsonStr, HashMap.class);
				if (RUNTIMELOG.equals(actionType)) {
					mapData = openApiManage.runtimeLog(map);
				} else if (ERRORLOG.equals(actionType)) {
					mapData = openApiManage.errorLog(map);
				} else if (SERVICERETRY.equals(actionType)) {
					mapData = openApiManage.serviceRetry(map);
				} else if (INTERFACEKEYNAME.equals(actionType)) {
					mapData = openApiManage.interfaceKeyName(map);
				}
			} else if (INTERFACESTATUSCHANGE.equals(actionType) || SERVICELIST.equals(actionType)) {
				// These two actions expect the body to be a JSON array.
				List<Map<String, Object>> ls = (List<Map<String, Object>>) JSONUtil.fromJson(jsonStr, List.class);
				if (INTERFACESTATUSCHANGE.equals(actionType)) {
					dataList = openApiManage.changeInterfaceStatus(ls);
				} else if (SERVICELIST.equals(actionType)) {
					dataList = openApiManage.interfaceRunManagerServiceJson(ls);
				}
			} else if (INTERFACELIST.equals(actionType)) {
				// interfaceList uses no body content beyond the signature check.
				dataList = openApiManage.interfaceRunManagerStoreJson();
			} else {
				throw new RuntimeException("请检查actionType是否正确或参数是否完整");
			}

			result.put("msg", "成功");
			result.put("code", success);
			// A key is written only when its value is non-null, so clients must accept either
			// "data" or "dataList" being absent.
			if (dataList != null) {
				result.put("dataList", dataList);
			}
			if (mapData != null) {
				result.put("data", mapData);
			}

		} catch (Exception e) {
			result.put("code", fail);
			// msg can be null when the exception carries no message.
			result.put("msg", e.getMessage());
			logger.error("OpenApi接口调用失败:", e);
		}

		// The status is 200 even on failure, so callers must read "code" to detect errors.
		return ResponseEntity.ok(JSONUtil.toJson(result));

	}
}
