/*
 * Serves deeService by matching the action against the cached "webServiceMappingConfig" list. It
 * then checks that the mapping's interfaces and services have at least one "normal" message
 * processor, and forwards the data over RMI to the local gateway named by the mapping's
 * "requestChannel". Most failures come back as the returned string rather than as exceptions.
 * While responseMessage is empty, each later stage still runs, and the first non-empty message
 * skips them. Only a missing rmi_port is thrown.
 */
package com.vellelia.dee.integration.webservice;

import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.web.data.access.IDeployDataAccess;

import java.net.ConnectException;
import java.rmi.NotBoundException;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

@WebService(serviceName = "WSService", portName = "WSPort", targetNamespace = "http://vellelia.com/dee/service/", endpointInterface = "com.vellelia.dee.integration.webservice.WS")
public class WSImpl implements WS {

	private IDeployDataAccess deployDataAccess;

	public void setDeployDataAccess(IDeployDataAccess deployDataAccess) {
		this.deployDataAccess = deployDataAccess;
	}

	@Override
	public Object deeService(String action, String data) {

		Map cacheCpnfig = deployDataAccess.getCacheConfig();
		List webActionMappingList = (List) cacheCpnfig.get("webServiceMappingConfig");

		if (webActionMappingList == null) {
			// Here the caller gets a message back, whereas the interceptor asserts and throws.
			return "系统初始化尚未完成";
		}

		String requestChannel = "";
		Object responseMessage = "";
		Map mappingServiceAttributes = null;

		for (int i = 0; i < webActionMappingList.size(); i++) {
			// The first mapping whose "key" equals the action wins.
			if (((Map) webActionMappingList.get(i)).get("key").equals(action)) {
				mappingServiceAttributes = (Map) webActionMappingList.get(i);
				break;
			}
		}

		if (mappingServiceAttributes == null) {
			responseMessage = "无效的action[" + action + "]";
		}

		// An empty responseMessage means no earlier stage failed, so the mapping is non-null here.
		if ("".equals(responseMessage)) {
			if (deployDataAccess.findMessageProcessorList(
					(String) mappingServiceAttributes.get("interfaces"),
					(String) mappingServiceAttributes.get("services"),
					"normal").size() != 0) {
				requestChannel = (String) mappingServiceAttributes
						.get("requestChannel");
			}

			// requestChannel stays "" when no processors are found, so that case and a mapping
			// with no channel give the same message.
			if (requestChannel == null || "".equals(requestChannel)) {
				responseMessage = "未通过映射值找到对应服务";
			}
		}

		if ("".equals(responseMessage)) {
			String rmi_port = System.getProperty("rmi_port");
			if (rmi_port == null || "".equals(rmi_port)) {
				throw new RuntimeException("rmi_port is required!");
			}
			RmiOutboundGateway gateway = new RmiOutboundGateway(
					"rmi://localhost:" + rmi_port + "/" + "com.vellelia.dee.integration.rmiGateway." + requestChannel);
			Message msg = MessageBuilder.withPayload(data).build();

			Message rs = null;
			try {
				rs = (Message) gateway.handleRequestMessage(msg);
				// The reply is turned into a string: a String is kept as it is, null becomes the
				// text "null", and any other value is converted with toString.
				responseMessage = rs.getPayload() instanceof String ? (String) rs.getPayload()
						: rs.getPayload() != null ? rs.getPayload().toString() : "null";
			} catch (Throwable e) {
				// Only the innermost cause is tested, so a NotBoundException or ConnectException
				// wrapped by RMI still gives the "not started" message.
				if (getRootException(e) instanceof NotBoundException
						|| getRootException(e) instanceof ConnectException) {
					responseMessage = "action[" + action + "]服务没启动!";
				} else {
					responseMessage = e.toString();
				}
			}
		}
		return responseMessage;
	}

	/**
	 * Follows getCause until it is null. For example, a wrapper around a ConnectException returns
	 * that ConnectException.
	 */
	public Throwable getRootException(Throwable e) {
		if (e.getCause() != null) {
			return getRootException(e.getCause());
		}
		return e;
	}
}
