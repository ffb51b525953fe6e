/*
 * Serves one HTTP endpoint that checks the license and then branches on the actionType parameter
 * to read, page or delete interface runtime logs through LogOperate and deployDataAccess. Most
 * branches fill a shared result map that is serialized to JSON at the end. The paging branch
 * returns its own JSON instead. Full transformer payloads are kept in concurrentHashMap under the
 * caller's token header. For a given token, getAlltransformMsg must run before checkDetailedData
 * can return anything.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.channel.interceptor.log.NodeLog;
import com.vellelia.dee.integration.constant.StorageInstanceConstant;
import com.vellelia.dee.integration.web.interfaceStatusLog.LogOperate;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.StringUtils;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InterfaceLog2DatasourceController {

	private Log logger = LogFactory.getLog(getClass());
	@Autowired
	private IDeployDataAccess deployDataAccess;
	/**
	 * Shared by all requests and keyed by the token header. Each value is the list of
	 * payload_content/transformer_name maps built by getAlltransformMsg, which checkDetailedData
	 * later searches.
	 */
	private ConcurrentHashMap concurrentHashMap = new ConcurrentHashMap();;

	@RequestMapping(path = "interfaceLog2DatasourceController.do", produces = {
			"text/plain;charset=UTF-8" }, method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Loaded once per request and reused both for the license counts and for resolving
		// interface and service names from ids below.
		List interfaces = deployDataAccess.findAllInterfaceList();

		/**
		 * 验证许可，校验失败时直接返回错误信息
		 */
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(),
				deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		// Any outcome other than "success" is sent back as the raw response body, not wrapped in
		// the JSON result map.
		if (!"success".equals(licErrMsg)) {
			return licErrMsg;
		}

		String actionType = request.getParameter("actionType");
		Map result = new HashMap();
		// Defaults to true and is set to false only in the catch block, so an unknown actionType
		// returns just {"result":true}.
		result.put("result", true);
		Connection connection = null;
		String token = request.getHeader("token");
		try {
			if ("getLogSql".equals(actionType)) {
				String type = request.getParameter("type");

				result.put("result", true);
				// An unknown type gives a null lookup, and the resulting exception is caught
				// below, which reports result false.
				result.put("data", (((NodeLog) (StorageInstanceConstant.getStorageInstances().get(type)))
						.getCommandLine()));
			} else if ("getLogDatasouceId".equals(actionType)) {
				Map dsMap = deployDataAccess.getSystemConfigMap();
				// When the config map or the key is absent, data is an empty string, so the client
				// still receives a data field.
				if (dsMap != null && dsMap.containsKey("log2DatasouceId")) {
					result.put("data", dsMap.get("log2DatasouceId"));
				} else {
					result.put("data", "");
				}
			}else if ("findServiceAllRunningStatusDetail".equalsIgnoreCase(actionType)) {
				
				Map map = new HashMap();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"); 
				String interfaceId = request.getParameter("interfaceId");
				String serviceId = request.getParameter("serviceId");
				// A service name is resolved only when an interface id is also given, because the
				// lookup needs the interface name.
				if (!StringUtils.isEmpty(interfaceId)) {
					String interfaceName = (String) deployDataAccess.findIntercaceById(interfaces, interfaceId).get("text");
					map.put("interfaceName", interfaceName);
					if (!StringUtils.isEmpty(serviceId)) {
						map.put("serviceName", deployDataAccess.findServiceMapByInterfaceName(interfaces,interfaceName,serviceId).get("text"));
					}
				}
				String startDate = request.getParameter("startDate");
				String endDate = request.getParameter("endDate");
				// A missing or non-numeric parameter throws NumberFormatException, which the catch
				// turns into result false with the exception message.
				int pageNo = Integer.parseInt(request.getParameter("page"));
				int pageSize = Integer.parseInt(request.getParameter("limit"));
				int orderByStartTime = Integer.parseInt(request.getParameter("orderByStartTime"));
				Integer useTimeStampMin = Integer.parseInt(request.getParameter("useTimeStampMin"));
				Integer useTimeStampMax = Integer.parseInt(request.getParameter("useTimeStampMax"));
				int status = Integer.parseInt(request.getParameter("interfacetype"));
				Date date1 = sdf.parse(startDate);
				Date date2 = sdf.parse(endDate);
				long start = date1.getTime();
				// The end date parses to midnight, and adding 86,400,000 ms (24*60*60*1000, which
				// fits in an int) moves the bound to the next midnight so the whole end day is
				// included.
				long end = date2.getTime() + 24 * 60 * 60 * 1000;
				map.put("start", start);
				map.put("end", end);
				map.put("pageNo", pageNo);
				map.put("pageSize", pageSize);
				map.put("status", status);
				map.put("useTimeStampMin", useTimeStampMin);
				map.put("useTimeStampMax", useTimeStampMax);
				map.put("orderByStartTime", orderByStartTime);

				String key = request.getParameter("key");

				// Entries from the key JSON are merged last, so they override any same-named entry
				// set above, such as start or status.
				if(key != null && !"".equals(key)) {
					Map m = JSONUtil.fromJsonToMap(key);
					map.putAll(m);
				}
				Map data = LogOperate.getPageMapData(deployDataAccess, map);

				// The paged data goes out as-is, without the result/data wrapper used by the other
				// branches.
				return JSONUtil.toJson(data);
			}
			else if("getAlltransformMsg".equals(actionType)) {
				List<Map<String,Object>> dataLs = new ArrayList<>();
				String id = request.getParameter("id");
				List<Map<String,Object>> lm = LogOperate.getAlltransformMsg(deployDataAccess,id);
			   //完整的payload按token缓存,列表中只返回占位文本
				for(Map<String,Object> map : lm) {
					// The full payload is copied before the row is overwritten; swapping the two
					// steps would cache only the placeholder text.
					HashMap<String,Object> m = new HashMap<>();
					m.put("payload_content",map.get("payload_content")); 
					m.put("transformer_name",map.get("transformer_name")); 
					dataLs.add(m);					
					map.put("payload_content","双击查看");
				}
				// Cached per "token" header, and each call replaces the previous list for that
				// token. Entries of tokens no longer signed in are dropped first, so the map holds
				// at most one list per signed-in token; a null token makes put throw.
				concurrentHashMap.keySet().retainAll(TokenManager.getInstance().getTokenMap().keySet());
				concurrentHashMap.put(token,dataLs);
				result.put("data", lm);
			}
			else if("checkDetailedData".equals(actionType)) {
				String transformer_name = request.getParameter("transformer_name");
				// With no cached list for this token (never fetched, or pruned after sign-out), no
				// payload_content is added and result stays true.
				if(concurrentHashMap.containsKey(token)) {
					List<Map<String,Object>> dataLs = (List<Map<String,Object>>) concurrentHashMap.get(token);
					for(Map<String,Object> m : dataLs) {
						// The first row with a matching transformer name wins. A row without a
						// transformer_name throws, and the catch reports the error.
						if(m.get("transformer_name").equals(transformer_name)) {
							result.put("payload_content", m.get("payload_content"));
							break;
						}
					}
				}
			}
			else if ("deleteRuntimeDetail".equals(actionType)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"); 
			    String interfaceId = request.getParameter("interfaceId");
		        String serviceId =  request.getParameter("serviceId");
		        // Unlike the paging branch, both ids are required here, since a failed lookup
		        // throws and is reported as result false.
		        String interfaceName = (String) deployDataAccess.findIntercaceById(interfaces, interfaceId).get("text");
		        String serviceName =  (String) deployDataAccess.findServiceMapByInterfaceName(interfaces,interfaceName,serviceId).get("text");      
				String startDate =  request.getParameter("startDate");
				String endDate = request.getParameter("endDate");
		        Integer useTimeStampMin = Integer.parseInt(request.getParameter("useTimeStampMin"));
				Integer useTimeStampMax = Integer.parseInt(request.getParameter("useTimeStampMax"));
				int status = Integer.parseInt(request.getParameter("interfacetype"));
				Date date1 = sdf.parse(startDate);
				Date date2 = sdf.parse(endDate);
				Long start = date1.getTime();
			    // Same one-day extension as the paging branch, using a long literal.
			    Long end = date2.getTime() + 24 * 60 * 60 * 1000L;
				Map map = new HashMap();
				map.put("interfaceName", interfaceName);
				map.put("serviceName", serviceName);
				map.put("start", start);
				map.put("end", end);
				map.put("status", status);
				map.put("useTimeStampMin", useTimeStampMin);
				map.put("useTimeStampMax", useTimeStampMax); 
				Map number = LogOperate.deleteLog(deployDataAccess, map);
				// The count comes from the data entry of the map that deleteLog returns.
				result.put("totalCount", number.get("data"));
			} 

		} catch (Exception e) {
			result.put("result", false);
			// The exception message is returned in data so the client can show why the action
			// failed.
			result.put("data", e.getMessage());
			logger.error(e.getMessage(), e);
		} finally {
			if (connection != null) {
				if (!connection.isClosed()) {
					try {
						connection.close();
					} catch (SQLException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
		return JSONUtil.toJson(result);
	}
	
}
