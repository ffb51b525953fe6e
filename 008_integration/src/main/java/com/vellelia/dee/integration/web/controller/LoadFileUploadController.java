/*
 * Serves a file-upload page for configured services and forwards uploads over RMI.
 * LicInfoVerify.verify runs first, and any result other than "success" is returned as the page.
 * The "detail" action finds the chosen service in the import list by its "services" id and renders
 * the form. The "upload" action repeats that lookup, sends the parsed request parameters to the
 * service's request channel through an RmiOutboundGateway, and renders the same form with a result
 * table. Any other action gets an error string.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.web.controller.util.HttpUtils;
import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.LicInfoVerify;

import java.net.ConnectException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
public class LoadFileUploadController {

	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	@Autowired
	private GenerateAndCreateBokeDeeConfig createBokeDeeConfig;
	
	@RequestMapping(path = "fileUpload", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String action = request.getParameter("action");
		
		/* ***********************上传授权验证***************************** */
		List interfaces = deployDataAccess.findAllInterfaceList();
		// The verifier gets the request, the interface count and the service size for those
		// interfaces, and its message is returned unchanged, so nothing below runs.
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		if(!"success".equals(licErrMsg)){
			return licErrMsg;
		}
				
		List<Map> vmFileImportList = deployDataAccess.getVmFileImportList();
		if("detail".equals(action)){   //点击文件上传，显示业务参数和上传文件
			HashMap map = new HashMap();
			List btlist = new ArrayList();
			// The "services" parameter is required here, because the loop calls equals on it and a
			// missing parameter throws NullPointerException.
			String serviceId = request.getParameter("services");
			// When several entries match, each match overwrites the map values, but btlist keeps
			// growing across all matches.
			for(Map m:vmFileImportList){
				if(serviceId.equals(m.get("services"))){
					map.put("interfaceName", m.get("interfacesName"));
					map.put("serviceName", m.get("servicesName"));
					map.put("serviceId", m.get("services"));
					map.put("datas", m.get("data"));
					map.put("css", m.get("css"));
					String fileType = (String) m.get("fileType");
					if(null!=fileType){
						// Each comma-separated type is trimmed and added lowercased, uppercased
						// and as written. For example, "xls, csv" gives xls, XLS, xls, csv, CSV,
						// csv.
						String[] fts = fileType.split(",");
						int ftslength = fts.length;
						List fileTypes = new ArrayList();
						for(int i=0;i<ftslength;i++){
							String ftsit = fts[i].trim();
							fileTypes.add(ftsit.toLowerCase());
							fileTypes.add(ftsit.toUpperCase());
							fileTypes.add(ftsit);							
						}
						map.put("fileTypes", fileTypes);
					}
					if(null!=m.get("data")){
						List data = (List) m.get("data");
						int size = data.size();
						for(int i=0;i<size;i++){
							Map m1 = (Map) data.get(i);
							// Boolean.valueOf yields true only for "true" in any case, so a
							// missing or other allowBlank value marks the field as required. Its
							// key and display name are then added as a pair.
							boolean ab = Boolean.valueOf((String) m1.get("allowBlank"));
							if(!ab){
								btlist.add(m1.get("key"));
								btlist.add(m1.get("displayName"));
							}
						}
					}
					// btlist ends with the file field name paired with the upload label, after the
					// required field pairs.
					btlist.add(m.get("fileName"));
					btlist.add("上传文件");
					map.put("btlist", btlist);
					map.put("fileName", m.get("fileName"));
				}
			}
			// If no entry matched, the template is rendered from an empty map.
			String s = createBokeDeeConfig.buildXmlSection("fileUploadHtml", map, "fileUpload");
			return s;		
		}else if("upload".equals(action)){ //点击上传按钮，调用上传方法并返回结果
			Map ParamMap = HttpUtils.parseResquet(request);
			String sid = (String) ParamMap.get("services");
			String iid = "";
			List responseMessage = new ArrayList();
			String requestChannel ="";
			Object interfaceName = null;
			Object serviceName = null;
			Object serviceId = null;
			Object datas = null;
			Object css = null;
			Object fileName =null;
			List fileTypes = new ArrayList();
			List btlist = new ArrayList();
			// This is the same lookup as the detail branch, kept in locals so the form can be
			// rebuilt after the call. When nothing matches, iid stays "".
			for(Map map:vmFileImportList){
				if(sid.equals(map.get("services"))){
					iid = (String) map.get("interfaces");
					interfaceName = map.get("interfacesName");
					serviceName = map.get("servicesName");
					serviceId = map.get("services");
					datas = map.get("data");
					css = map.get("css");
					fileName = map.get("fileName");
					String fileType = (String) map.get("fileType");
					if(null!=fileType){
						String[] fts = fileType.split(",");
						int ftslength = fts.length;						
						for(int i=0;i<ftslength;i++){
							String ftsit = fts[i].trim();
							fileTypes.add(ftsit.toLowerCase());
							fileTypes.add(ftsit.toUpperCase());
							fileTypes.add(ftsit);							
						}
					}
					if(null!=map.get("data")){
						List data = (List) map.get("data");
						int size = data.size();
						for(int i=0;i<size;i++){
							Map m1 = (Map) data.get(i);
							boolean ab = Boolean.valueOf((String) m1.get("allowBlank"));
							if(!ab){
								btlist.add(m1.get("key"));
								btlist.add(m1.get("displayName"));
							}
						}
					}
					btlist.add(map.get("fileName"));
					btlist.add("上传文件");
				}
			}
			
			List normal = deployDataAccess.findMessageProcessorList(iid, sid, "normal");
			// An empty list or a null first element falls to the else branch.
			if (!normal.isEmpty() && normal.get(0) !=null) {
				requestChannel = (String) ((Map)normal.get(0)).get("request_channel");
			} else {
				requestChannel ="";
				responseMessage.add("未通过映射值找到对应服务");
			}
			
			// A null channel value from the first row also skips the call, leaving responseMessage
			// as it is.
			if (requestChannel != null && !"".equals(requestChannel)) {
	            Message<?> rs = null;
	            String rmi_port = System.getProperty("rmi_port");
	            // With no rmi_port system property, the request fails with this exception instead
	            // of a result page.
	            if (rmi_port == null || "".equals(rmi_port)) {
	                throw new RuntimeException("rmi_port is required!");
	            }   
	            
	            RmiOutboundGateway gateway = new RmiOutboundGateway(
						new StringBuilder().append("rmi://localhost:").append(rmi_port).append("/")
								.append("com.vellelia.dee.integration.rmiGateway.").append(requestChannel)
								.toString());
	            // The entire parsed parameter map becomes the message payload.
	            Message<?> msg = MessageBuilder.withPayload(ParamMap).build();
	            try {
	                rs = (Message<?>) gateway.handleRequestMessage(msg);
	                if (rs.getPayload() instanceof java.util.List) {
	                    // List items are appended after any earlier messages, and each becomes one
	                    // row of the result table.
	                    responseMessage.addAll((java.util.List) rs.getPayload());
	                } else {
	                	responseMessage.add(
									"返回的处理结果不是List类型!" + "[" + rs.getPayload().getClass().getName() + "]");
	                }
	            } catch (Throwable e) {
	                // The cause chain is unwrapped, so a NotBoundException or ConnectException
	                // wrapped by the gateway is still reported as a missing or stopped service.
	                if (getRootException(e) instanceof NotBoundException || getRootException(e) instanceof ConnectException) {
	                	responseMessage.add("地址[" + requestChannel + "]绑定的服务不存在或者没启动!");
	                } else {
	                    responseMessage.add(e.toString());
	                }
	            }
			}
			HashMap map = new HashMap();
			map.put("interfaceName", interfaceName);
			map.put("serviceName", serviceName);
			map.put("serviceId", serviceId);
			map.put("fileTypes", fileTypes);
			map.put("css", css);
			map.put("fileName", fileName);
			map.put("datas", datas);
			map.put("btlist", btlist);
			// The result rows are passed to the template as a prebuilt HTML string.
			map.put("responseMessage", generateResponseTable(responseMessage));
			String s = createBokeDeeConfig.buildXmlSection("fileUploadHtml", map, "fileUpload");
			return s;		
		}		
		return "错误的操作!";
	}
	
	/**
	 * Follows getCause recursively until a throwable with no cause is reached, and returns that
	 * one or e itself.
	 */
	public Throwable getRootException(Throwable e) {
        if (e.getCause() != null) {
            return getRootException(e.getCause());
        }
        return e;
    }
	
	/**
	 * Builds table rows with alternating styles: even indexes get a plain tr and odd ones the
	 * tabletr class. A Map becomes two cells, from its "one" and "two" keys, and a missing "two"
	 * is shown as the success message. Any other item fills one centered cell. Every value is
	 * HTML-escaped, a null "one" prints as "null", and an empty list returns "".
	 */
	public String generateResponseTable(List responseList) throws Exception {
		StringBuffer sbs = new StringBuffer();
		int size = responseList.size();
		for(int i=0;i<size;i++){
			Object ro = responseList.get(i);
			if(i%2==0){
				sbs.append("<tr>");
			}else{
				sbs.append("<tr class=\"tabletr\">");
			}
			if(ro instanceof Map){
				Map mro = (Map)ro;
				String one = (String) mro.get("one");
				String two = (String) mro.get("two");
				two = (two == null ? "操作成功!" : two);
				sbs.append("<td width=\"25%\" class=\"tabletd\">"+HtmlUtils.htmlEscape(String.valueOf(one))+"</td>");
				sbs.append("<td style=\"overflow:hidden;white-space:nowrap;text-overflow:ellipsis;\" width=\"75%\" class=\"tabletd\">"+HtmlUtils.htmlEscape(two)+"</td>");				
			}else{
				sbs.append("<td colspan=\"2\" align=\"center\">");
				sbs.append(HtmlUtils.htmlEscape(String.valueOf(ro)));
				sbs.append("</td>");
			}
			sbs.append("</tr>");
		}
		return sbs.toString();
	}
}
