/*
 * A single endpoint dispatches on the actionType request parameter to tools for testing
 * integration endpoints. It lists the configured web services and their methods, sends WS and HTTP
 * test calls through transformer instances reused across requests, and lets a page browse, retain
 * and delete the resulting test logs. Every WS or HTTP test call is passed to cacheWsTestInfo or
 * cacheHttpTestInfo before the JSON reply is built, both when it returns and when it throws. Other
 * actions parse WSDL documents into sample SOAP requests or operation lists, post raw SOAP,
 * exchange a delimited message over TCP on the local host, and call an ERP transformer. Any action
 * not matched gets a JSON reply with result false.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.DeeTransformerFactory;
import com.vellelia.dee.integration.transformer.DeeWebserviceTransformer;
import com.vellelia.dee.integration.transformer.HttpSendRequestTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;
import com.vellelia.dee.integration.util.WebServiceUtils;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.format.JavaFormatUtil;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.Base64;
import com.vellelia.himalaya.util.ExceptionHelper;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;
import com.predic8.wsdl.Binding;
import com.predic8.wsdl.Definitions;
import com.predic8.wsdl.Operation;
import com.predic8.wsdl.Port;
import com.predic8.wsdl.Service;
import com.predic8.wsdl.WSDLParser;
import com.predic8.wstool.creator.RequestTemplateCreator;
import com.predic8.wstool.creator.SOARequestCreator;
import com.predic8.xml.util.ResourceDownloadException;

import groovy.xml.MarkupBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring creates one instance of this controller by default, so the transformer, parser and
 * properties fields below are shared by all concurrent requests.
 */
@RestController
public class InterfaceWsAndHttpTestController {

	protected Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Supplies the catalogue of configured web services and their methods that the two lookup
	 * actions read.
	 */
	@Autowired
	private ICoreDataAccess coreDataAccess;

	/**
	 * Reads and writes the WS and HTTP test logs, both the temporary entries and the retained
	 * ones.
	 */
	@Autowired
	private IDeployDataAccess deployDataAccess;

	/**
	 * 查找webService服务
	 */
	private final String FINDWSSERVICES = "findWsServices";

	/**
	 * 查找WS服务下的方法
	 */
	private final String FINDWSMETHODNAME = "findWsMethodName";

	/**
	 * WS测试
	 */
	private final String BUTTONTESTWS = "buttonTestWs";

	/**
	 * HTTP测试
	 */
	private final String BUTTONTESTHTTP = "buttonTestHttp";

	/**
	 * 查看日志 ws测试
	 */
	private final String WSLOGRECORD = "wsLogRecord";
	/**
	 * 查看存储日志 ws测试
	 */
	private final String WSLOGPERSISTENCERECORD = "wsLogPersistenceRecord";

	/**
	 * 日志记录详细内容 ws测试
	 */
	private final String WSLOGRECORDDETAIL = "wsLogRecordDetail";

	/**
	 * 留存 ws测试
	 */
	private final String WSLOGPERSISTENCE = "wsLogPersistence";

	/**
	 * 删除 ws测试
	 */
	private final String WSDELRECORDLOG = "wsDelRecordLog";

	/**
	 * 查看http测试日志
	 */
	private final String HTTPLOGRECORD = "httpLogRecord";

	/**
	 * http测试日志详细内容
	 */
	private final String HTTPLOGRECORDDETAIL = "httpLogRecordDetail";
	/**
	 * 查看http持久化日志
	 */
	private final String HTTPLOGPERSISTENCERECORD = "httpLogPersistenceRecord";

	/**
	 * 页面留存 http测试
	 */
	private final String HTTPLOGPERSISTENCE = "httpLogPersistence";

	/**
	 * 删除 http测试
	 */
	private final String HTTPDELRECORDLOG = "httpDelRecordLog";

	/**
	 * ws接口接口测试页面根据要求获取参数
	 */
	private final String GETWSREQUESTPARAM = "getWSRequestParam";

	/**
	 * 根据WSDL获取Function
	 */
	private final String GETWSMETHODREQUESTPARAM = "getWSMethodRequestParam";

	/**
	 * 获取webservice提示信息
	 */
	private final String GETWSREQUESTTIPS = "getWSRequestTips";

	/**
	 * 获取wsdl文件测试
	 */
	private final String WSTEST = "WSTest";

	/**
	 * 获取tcp连接测试
	 */
	private final String TCPTEST = "TCPTest";

	/**
	 * erp保存测试
	 */
	private final String ERPTEST = "ERPTest";

	/**
	 * Reused for every WS test call; each call passes its own message and its own options map to
	 * execute.
	 */
	private DeeWebserviceTransformer dws = new DeeWebserviceTransformer();

	/**
	 * Reused for every HTTP test call in the same way as dws, with a fresh message and options map
	 * per request.
	 */
	private HttpSendRequestTransformer hrt = new HttpSendRequestTransformer();

	/**
	 * Shared by the two actions that turn a WSDL address into Definitions.
	 */
	private WSDLParser parser = new WSDLParser();

	/**
	 * Only the ERP test passes this shared instance; the WS and HTTP tests each build a new
	 * PropertiesObject per call.
	 */
	private PropertiesObject propertiesObject = new PropertiesObject();

	/**
	 * Raw types and double-brace anonymous collections need the suppressed warnings; the anonymous
	 * subclasses are serializable, hence "serial".
	 */
	@SuppressWarnings({ "rawtypes", "serial", "unchecked" })
	@RequestMapping(path = "interfaceWsAndHttpTestController.do", produces = "text/plain;charset=UTF-8", method = {
			RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The if chain below is tried in order and the first match returns. Most names are
		// compared with equalsIgnoreCase, but getWSMethodRequestParam and getWSRequestTips must
		// match exactly. A missing actionType matches nothing and ends in the unsupported reply.
		String actionType = request.getParameter("actionType");
		if (FINDWSSERVICES.equalsIgnoreCase(actionType)) {
			// Each catalogue entry is a map whose first key is taken as the service name. For
			// example, an entry keyed "OrderService" becomes {displayField: "OrderService", value:
			// "OrderService"}.
			List<Map> services = coreDataAccess.findWsServiceAndMethodInfoList();
			List serviceCombox = new ArrayList();
			for (Map serviceMap : services) {
				String serviceName = (String) serviceMap.keySet().iterator().next();
				Map map = new HashMap();
				map.put("displayField", serviceName);
				map.put("value", serviceName);
				serviceCombox.add(map);
			}
			// Returned as a bare JSON array of combo entries, unlike the method list, which is
			// wrapped under root.
			return JSONUtil.toJson(serviceCombox);
		}
		if (FINDWSMETHODNAME.equalsIgnoreCase(actionType)) {
			String wsServiceName = request.getParameter("wsService");
			// The whole catalogue is scanned again. Only services whose name equals wsService
			// exactly add methods, so an unknown or missing name yields an empty root list.
			List<Map> services = coreDataAccess.findWsServiceAndMethodInfoList();
			List methodList = new ArrayList();
			for (Map serviceMap : services) {
				String serviceName = (String) serviceMap.keySet().iterator().next();
				if (serviceName.equals(wsServiceName)) {
					// The value under a service name is a list of maps, each keyed by a method
					// name. The value under that name is copied into params for the page.
					List<Map> methodNameList = (List<Map>) serviceMap.get(serviceName);
					for (Map methedMap : methodNameList) {
						String methodName = (String) methedMap.keySet().iterator().next();
						Map map = new HashMap();
						map.put("displayField", methodName);
						map.put("value", methodName);
						map.put("params", methedMap.get(methodName));
						methodList.add(map);
					}
				}
			}
			Map methodRet = new HashMap();
			methodRet.put("root", methodList);
			return JSONUtil.toJson(methodRet);
		}

		if (BUTTONTESTWS.equalsIgnoreCase(actionType)) { // WS接口测试
			final String ipAddress = request.getParameter("ipAddress");
			final String port = request.getParameter("port");
			final String wsMethodName = request.getParameter("wsMethodName");
			final String ws_username = request.getParameter("ws_username");
			final String ws_password = request.getParameter("ws_password");
			final String wsdl_url = request.getParameter("wsdl_url");
			final String ws_action = request.getParameter("action");
			final String ws_xml = request.getParameter("xml");
			try {
				Object ret = null;
				// Options for the WS transformer: 3 s to connect, 30 s to read, UTF-8, and
				// optional credentials.
				Map pp = new HashMap();
				pp.put("ws_path", wsdl_url);
				pp.put("ws_method", wsMethodName);
				pp.put("connectTimeout", 3000);
				pp.put("readTimeout", 30000);
				pp.put("encoding", "UTF-8");
				pp.put("username", ws_username);
				pp.put("password", ws_password);
				// The payload is a two-element list with the SOAP action first and the request XML
				// second.
				ret = this.dws
						.execute(new MessageProxy(MessageBuilder.withPayload(new ArrayList() {
							{
								add(ws_action);
								add(ws_xml);
							}
						}).build(), new PropertiesObject()), pp);
				// ipAddress and port are only written to the log; the call itself goes to
				// wsdl_url.
				this.cacheWsTestInfo(ipAddress, port, wsMethodName, ws_username, ws_password, wsdl_url, ret, ws_action,
						ws_xml);
				Map retMap = new HashMap();
				retMap.put("result", true);
				retMap.put("data", ret);
				return JSONUtil.toJson(retMap);
			} catch (Throwable e) {
				// Throwable is caught, so the failure is logged and returned as result false, with
				// ExceptionHelper's text as data.
				this.cacheWsTestInfo(ipAddress, port, wsMethodName, ws_username, ws_password, wsdl_url,
						ExceptionHelper.toString(e), ws_action, ws_xml);
				Map retMap = new HashMap();
				retMap.put("result", false);
				retMap.put("data", ExceptionHelper.toString(e));
				return JSONUtil.toJson(retMap);
			}
		}
		if (BUTTONTESTHTTP.equalsIgnoreCase(actionType)) { // HTTP接口测试

			String center_http_ipAddress = request.getParameter("center_http_ipAddress");
			String center_request_encoding = request.getParameter("center_request_encoding");
			String http_request_method = request.getParameter("http_request_method");
			String httptest_Grid_id = request.getParameter("httptest_Grid_id");
			String center_postContent = request.getParameter("center_postContent");
			String center_http_radio_post_param = request.getParameter("center_http_radio_post_param");
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			String app_key = request.getParameter("app_key");

			// Stays null unless a form-encoded or multipart POST supplies grid JSON; it is logged
			// as is.
			List params = null;
			Object reqParam = new HashMap();
			if ("GET".equals(http_request_method)) {
				Map get = new HashMap();
				String[] split = center_http_ipAddress.split("\\?");
				if (split.length == 2) {
					center_http_ipAddress = split[0];
					String p = split[1];
					String[] split1 = p.split("&");
					for (String s : split1) {
						String[] keyValue = s.split("=", 2);
						get.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
					}
				}
				reqParam = get;
			} else {
				// Every method other than GET lands here. Only the two form content types build a
				// map from the grid; any other content type sends center_postContent as a raw
				// string.
				if ("application/x-www-form-urlencoded".equals(center_http_radio_post_param)
						|| "multipart/form-data".equals(center_http_radio_post_param)) {
					Map post = new HashMap();
					if (httptest_Grid_id != null && !"".equals(httptest_Grid_id.trim())) {
						params = JSONUtil.fromJson(httptest_Grid_id, List.class);
					}
					if (params != null && !params.isEmpty()) {
						for (int i = 0; i < params.size(); i++) {
							Map paramMap = (Map) params.get(i);
							// Grid rows with a missing or empty key or value are skipped. A key
							// repeated later overwrites the earlier value in the HashMap.
							if (paramMap.get("key") == null || "".equals(paramMap.get("key")))
								continue;
							if (paramMap.get("value") == null || "".equals(paramMap.get("value")))
								continue;
							post.put(paramMap.get("key"), paramMap.get("value"));
						}
					}

					reqParam = post;
				} else {
					reqParam = center_postContent;
				}
			}

			Object ret = null;
			try {
				// isIgnoreSSL is always false here, and CONTENT_TYPE carries the radio choice even
				// for GET.
				Map pp = new HashMap();
				pp.put("URL", center_http_ipAddress);
				pp.put("HTTP_METHOD", http_request_method);
				pp.put("CONTENT_TYPE", center_http_radio_post_param);
				pp.put("CHARSET", center_request_encoding);

				pp.put("USERNAME", username);
				pp.put("PASSWORD", password);
				pp.put("isIgnoreSSL", false);
				pp.put("App_key", app_key);

				// The payload is a Map for GET and form posts, and a String otherwise.
				ret = this.hrt.execute(new MessageProxy(MessageBuilder.withPayload(reqParam).build(),
						new PropertiesObject()), pp);
				// The log keeps the URL after any query string was stripped, plus the raw post
				// content and grid rows as sent.
				this.cacheHttpTestInfo(http_request_method, center_request_encoding, center_http_ipAddress,
						center_postContent, params, center_http_radio_post_param, ret, username, password, app_key);
				Map retMap = new HashMap();
				retMap.put("result", true);
				retMap.put("data", ret);
				return JSONUtil.toJson(retMap);
			} catch (Throwable e) {
				this.cacheHttpTestInfo(http_request_method, center_request_encoding, center_http_ipAddress,
						center_postContent, params, center_http_radio_post_param, ExceptionHelper.toString(e), username,
						password, app_key);
				Map retMap = new HashMap();
				retMap.put("result", false);
				retMap.put("data", ExceptionHelper.toString(e));
				return JSONUtil.toJson(retMap);
			}
		}
		if (WSLOGRECORD.equalsIgnoreCase(actionType)) {
			// The log list actions wrap their list under data with no result flag; the detail
			// actions below add result true.
			List<Map> json = deployDataAccess.getWsTestLog();
			Map result = new HashMap();
			result.put("data", json);
			return JSONUtil.toJson(result);
		}

		if (WSLOGPERSISTENCERECORD.equalsIgnoreCase(actionType)) {
			List<Map> json = deployDataAccess.getWsPersistenceLog();
			Map result = new HashMap();
			result.put("data", json);
			return JSONUtil.toJson(result);
		}
		if (WSLOGRECORDDETAIL.equalsIgnoreCase(actionType)) {
			// The entry id arrives in the uuid parameter and is looked up directly.
			String id = request.getParameter("uuid");
			Map m = deployDataAccess.findWsTestLogById(id);
			Map result = new HashMap();
			result.put("result", true);
			result.put("data", m);
			return JSONUtil.toJson(result);
		}
		if (WSLOGPERSISTENCE.equalsIgnoreCase(actionType)) {
			// uuidList is a JSON array of entry ids. Matching entries are fetched first, then
			// saved as retained logs.
			String uuid = request.getParameter("uuidList");
			List uuidList = JSONUtil.fromJson(uuid, List.class);
			List l = deployDataAccess.findWsTestLogPersistence(uuidList);
			deployDataAccess.saveWsTestLogInfo(l);
			Map result = new HashMap();
			result.put("result", true);
			return JSONUtil.toJson(result);
		}
		if (WSDELRECORDLOG.equalsIgnoreCase(actionType)) {
			// Deletes every WS log entry whose id appears in the JSON array.
			String uuid = request.getParameter("uuidList");
			List uuidList = JSONUtil.fromJson(uuid, List.class);
			deployDataAccess.delWsTestLogInfo(uuidList);
			Map result = new HashMap();
			result.put("result", true);
			return JSONUtil.toJson(result);
		}

		if (HTTPLOGRECORD.equalsIgnoreCase(actionType)) {
			List<Map> json = deployDataAccess.getHttpTestLog();
			Map result = new HashMap();
			result.put("data", json);
			return JSONUtil.toJson(result);
		}
		if (HTTPLOGPERSISTENCERECORD.equalsIgnoreCase(actionType)) {
			List<Map> json = deployDataAccess.getHttpPersistenceLog();
			Map result = new HashMap();
			result.put("data", json);
			return JSONUtil.toJson(result);
		}
		if (HTTPLOGRECORDDETAIL.equalsIgnoreCase(actionType)) {
			String id = request.getParameter("uuid");
			Map m = deployDataAccess.findHttpTestLogById(id);
			Map result = new HashMap();
			result.put("result", true);
			result.put("data", m);
			return JSONUtil.toJson(result);
		}
		if (HTTPLOGPERSISTENCE.equalsIgnoreCase(actionType)) {
			String uuid = request.getParameter("uuidList");
			List uuidList = JSONUtil.fromJson(uuid, List.class);
			// Mirrors the WS persistence action: find the listed HTTP entries, then save them.
			List l = deployDataAccess.findHttpTestLogPersistence(uuidList);
			deployDataAccess.saveHttpTestLogInfo(l);
			Map result = new HashMap();
			result.put("result", true);
			return JSONUtil.toJson(result);
		}
		if (HTTPDELRECORDLOG.equalsIgnoreCase(actionType)) {
			String uuid = request.getParameter("uuidList");
			List uuidList = JSONUtil.fromJson(uuid, List.class);
			deployDataAccess.delHttpTestLogInfo(uuidList);
			Map result = new HashMap();
			result.put("result", true);
			return JSONUtil.toJson(result);
		}

		// The WSDL address comes from the parameter spelled "wsdlURl". A download failure returns
		// a plain message instead of JSON.
		if (GETWSREQUESTPARAM.equalsIgnoreCase(actionType)) {
			String opName = request.getParameter("opName");
			String wsdlUrl = request.getParameter("wsdlURl");
			Definitions wsdl = null;
			try {
				wsdl = parser.parse(wsdlUrl);
			} catch (ResourceDownloadException e) {
				return "服务未启动!";
			}
			StringWriter writer = new StringWriter();
			StringBuilder s = new StringBuilder();

			// One creator writes into the shared writer. A request template for opName is produced
			// for every port of every service.
			SOARequestCreator creator = new SOARequestCreator(wsdl, new RequestTemplateCreator(),
					new MarkupBuilder(writer));
			for (Service service : wsdl.getServices()) {
				for (Port port : service.getPorts()) {
					Binding binding = port.getBinding();
					creator.createRequest(port.getName(), opName, binding.getName());
					// The writer's buffer is copied and then emptied, so each port's template
					// appears once in s.
					s.append(writer.getBuffer());
					writer.getBuffer().setLength(0);
				}
			}
			// The replacements apply to every occurrence in the text, renaming the s11 and ns1
			// prefixes to soapenv and ser.
			return s.toString().replace("s11", "soapenv").replace("ns1", "ser");
		}
		if (GETWSMETHODREQUESTPARAM.equals(actionType)) {
			String wsdlUrl = request.getParameter("wsdlURl");
			Definitions wsdl = null;
			try {
				wsdl = parser.parse(wsdlUrl);
			} catch (ResourceDownloadException e) {
				return "服务未启动!";
			}
			List<Object> s = new ArrayList();

			// Only operation names are returned, as a JSON array of strings.
			List<Operation> operations = wsdl.getOperations();
			for (Operation operation : operations) {
				s.add(operation.getName());
			}
			return JSONUtil.toJson(s);
		}
		if (GETWSREQUESTTIPS.equals(actionType)) {
			String ws_path = request.getParameter("ws_path");
			String ws_method = request.getParameter("ws_method");
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			// code starts as "s" and becomes "e" with the exception message if generating the hint
			// fails.
			Map mj = new HashMap();
			mj.put("code", "s");
			mj.put("msg", "success");
			try {
				mj.put("data", WebServiceUtils.generatorJsonForWS(ws_path, ws_method, username, password));
			} catch (Exception e) {
				mj.put("code", "e");
				mj.put("msg", "fail![" + e.getMessage() + "]");
			}
			return JSONUtil.toJson(mj);
		}
		if (WSTEST.equalsIgnoreCase(actionType)) {
			String wsdlUrl = request.getParameter("wsdlURl");
			String soapRequestData = request.getParameter("soapRequestData");
			String isauth = request.getParameter("isauth");
			// Posts soapRequestData directly to the given address with commons-httpclient.
			PostMethod postMethod = new PostMethod(wsdlUrl);
			if ("1".equals(isauth)) {
				String username = request.getParameter("username");
				String password = request.getParameter("password");
				// With isauth "1", an HTTP Basic header is built from Base64 of
				// "username:password" in US-ASCII.
				postMethod.setRequestHeader("Authorization",
						"Basic " + new String(
								Base64.encode((username + ":" + password).getBytes(Charset.forName("US-ASCII")))));
			}
			// The body is sent as UTF-8 bytes with an explicit length and an application/soap+xml
			// content type.
			byte[] b = soapRequestData.getBytes("utf-8");
			InputStream is = new ByteArrayInputStream(b, 0, b.length);
			RequestEntity re = new InputStreamRequestEntity(is, b.length, "application/soap+xml; charset=utf-8");
			postMethod.setRequestEntity(re);
			HttpClient httpClient = new HttpClient();
			// The status code is not examined; whatever body comes back is formatted as XML.
			httpClient.executeMethod(postMethod);
			String soapResponseData = postMethod.getResponseBodyAsString();
			return JavaFormatUtil.format("xml", soapResponseData);
		}
		if (TCPTEST.equalsIgnoreCase(actionType)) {
			// A non-numeric port or delimiter throws NumberFormatException out of the handler.
			int port = Integer.parseInt(request.getParameter("port"));
			int delimiter = Integer.parseInt(request.getParameter("delimiter"));
			// The connection always goes to this server's own address, never to a host taken from
			// the request.
			String IP = InetAddress.getLocalHost().getHostAddress();
			String param = request.getParameter("param");
			try (Socket socket = new Socket(IP, port);
					OutputStream out = socket.getOutputStream();
					InputStream in = socket.getInputStream();) {
				// Reads time out after 30 s. The reply is read byte by byte up to the delimiter or
				// end of stream, and the delimiter is not kept.
				socket.setSoTimeout(30000);
				// The delimiter is appended as a character. With delimiter 10, "abc" is sent as
				// "abc\n", using the platform default charset.
				out.write((param + (char) delimiter).getBytes());
				out.flush();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] b = new byte[1];
				while (-1 != in.read(b)) {
					if (b[0] == delimiter)
						break;
					baos.write(b);
				}
				// An empty reply returns a null body rather than an empty string.
				if (baos.size() == 0)
					return null;
				String ret = new String(baos.toByteArray(), "UTF-8");
				return ret;
			} catch (ConnectException e) {
				return "TCP服务连接失败，请检查服务!";
			}
		}
		if (ERPTEST.equalsIgnoreCase(actionType)) {
			final String erpUrl = request.getParameter("erpUrl");
			final String formKey = request.getParameter("formKey");
			final String operation = request.getParameter("operation");
			final String json = request.getParameter("json");
			// The ERP transformer is looked up by its class name through the factory on every
			// request.
			DeeTransformer hsrte = DeeTransformerFactory
					.getDeeTransformer("com.vellelia.dee.integration.transformer.HttpSendRequestToERPTransformer");
			try {
				// The transformer's result is converted to JSON and then pretty-printed. Any
				// Throwable is returned as plain text carrying its message.
				return JavaFormatUtil.format("json",
						JSONUtil.toJson(hsrte.execute(new MessageProxy(MessageBuilder.withPayload(json).build(),
								propertiesObject), new HashMap() {
							{
								put("erpUrl", erpUrl);
								put("connectTimeout", 3000);
								put("readTimeout", 30000);
								put("operation", operation);
								put("formKey", formKey);
								put("encoding", "utf-8");
								put("isThrowException", true);
								put("serviceTest", "true");
							}
						})));
			} catch (Throwable e) {
				return "出錯了![" + e.getMessage() + "]";
			}
		}

		// Fallback for a missing or unrecognised actionType.
		Map retMap = new HashMap();
		retMap.put("result", false);
		retMap.put("data", "ActionType不支持");
		return JSONUtil.toJson(retMap);
	}

	/**
	 * 缓存WS Test 信息
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void cacheWsTestInfo(String ipAddress, String port, String wsMethodName, String ws_username,
			String ws_password, String wsdl_url, Object result, String action, String xml) {
		// Each entry gets a fresh uuid and the current time. isPersistence is set to "否" for a new
		// temporary entry, and the entry is written to the WS temp log path.
		Map map = new HashMap();
		map.put("ipAddress", ipAddress);
		map.put("port", port);
		map.put("wsMethodName", wsMethodName);
		map.put("ws_username", ws_username);
		// The password is not kept in the test log; a test replayed from it needs it entered again.
		map.put("testTime", new Date());
		map.put("result", result);
		map.put("uuid", new UUIDHexGenerator().generate());
		map.put("wsdlurl", wsdl_url);
		map.put("isPersistence", "否");
		map.put("ws_action", action);
		map.put("ws_xml", xml);
		deployDataAccess.writeWsTestLog(map, DeployConstant.LOG_WSTEST_TEMP_FILE_PATH);
	}

	/**
	 * 缓存HTTP Test 信息
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void cacheHttpTestInfo(String http_request_method, String center_request_encoding,
			String center_http_ipAddress, String center_postContent, List params, String center_http_radio_post_param,
			Object result, String username, String password, String app_key) {
		// Keys are camelCase forms of the request parameter names. httpTestGrid holds the parsed
		// grid list, or null for GET and raw posts.
		Map map = new HashMap();
		map.put("httpRequestMethod", http_request_method);
		map.put("centerRequestEncoding", center_request_encoding);
		map.put("centerHttpIpAddress", center_http_ipAddress);
		map.put("centerPostContent", center_postContent);
		map.put("httpTestGrid", params);
		map.put("centerHttpRadioPostParam", center_http_radio_post_param);
		map.put("result", result);
		map.put("testTime", new Date());
		map.put("uuid", new UUIDHexGenerator().generate());
		map.put("isPersistence", "否");
		map.put("username", username);
		// The password is not kept in the test log; a test replayed from it needs it entered again.
		map.put("app_key", app_key);

		// Written to the HTTP temp log path, separate from the WS log.
		deployDataAccess.writeHttpTestLog(map, DeployConstant.LOG_HTTPTEST_TEMP_FILE_PATH);
	}

}
