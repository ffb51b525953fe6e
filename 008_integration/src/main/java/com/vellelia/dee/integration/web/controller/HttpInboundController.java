/*
 * Forwards HTTP requests to RMI gateways on the local host, using the channel name from the URL
 * and the rmi_port system property to build the binding address. The request parameters become the
 * payload of a message whose headers are the HTTP headers. The message is sent through
 * RmiOutboundGateway, and the reply's payload is written back as the UTF-8 response body. A Map
 * found in the reply header "Http_Response_Header" is copied onto the HTTP response first.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.web.controller.util.HttpUtils;

import java.io.OutputStream;
import java.net.ConnectException;
import java.rmi.NotBoundException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class HttpInboundController {

	@RequestMapping(path = "http/{channelName}", method = { RequestMethod.GET, RequestMethod.POST })
	public void service(@PathVariable(required = true) String channelName, HttpServletRequest request,
			HttpServletResponse response) {
		String rmi_port = System.getProperty("rmi_port");
		if (rmi_port != null && !"".equals(rmi_port)) {
			Map paramMap = HttpUtils.parseResquet(request);
			RmiOutboundGateway gateway = new RmiOutboundGateway("rmi://localhost:" + rmi_port
					+ "/" + "com.vellelia.dee.integration.rmiGateway." + channelName);
			Message msg =  createMessage(paramMap,request);
			Message rs = null;
			try {
				rs = (Message) gateway.handleRequestMessage(msg);
			}catch (Throwable e) {
				// The cause chain is unwound so that a wrapped NotBoundException or
				// ConnectException still yields the "service missing or not started" message;
				// other errors are rethrown wrapped.
				Throwable rootE = getRootException(e);
				if(rootE instanceof NotBoundException || rootE instanceof ConnectException) {
					throw new RuntimeException("地址["+channelName+"]绑定的服务不存在或者没启动!");
				}else  {
					throw new RuntimeException(e);
				}
				
			}
			// Only a Map value is applied; its keys and values are cast to String, and setHeader
			// replaces existing values.
			Object hrh = rs.getHeaders().get("Http_Response_Header");
			if(hrh != null && hrh instanceof Map) {
				Map nhrh = (Map)hrh;
				for(Object rk : nhrh.keySet()) {
					response.setHeader((String)rk, (String)nhrh.get(rk));
				}
			}
			// Runs after the reply headers, so a Content-Type set there wins over this default.
			if(response.getContentType() == null){
			    response.setContentType("text/plain;charset=UTF-8");
			}
			try (OutputStream os = response.getOutputStream();){
				// The payload is rendered with String.valueOf and encoded as UTF-8.
				IOUtils.write((rs == null?"":String.valueOf((Object) rs.getPayload())).getBytes("UTF-8"), os);
			}catch (Throwable e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("rmi_port is required!");
		}
	}
	
	/**
	 * Follows getCause recursively and returns the innermost throwable, or e when it has no cause.
	 */
	private Throwable getRootException(Throwable e) {
		if(e.getCause() != null) {
			return getRootException(e.getCause());
		}else {
			return e;
		}
	}

	/**
	 * getHeader yields only the first value of a repeated header, so only that value is copied.
	 */
	private Message createMessage(Map paramMap,HttpServletRequest request) {
		MessageBuilder<Map> mbm = MessageBuilder.withPayload(paramMap);
		Enumeration<String> es = request.getHeaderNames();
		while(es.hasMoreElements()) {
			String hk = es.nextElement();
			mbm = mbm.setHeader(hk, request.getHeader(hk));
		}
		return mbm.build();
	}

}
