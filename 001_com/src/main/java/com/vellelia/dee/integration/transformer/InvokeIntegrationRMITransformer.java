/*
 * Sends a message payload to an exchange service through a local RMI gateway and collects the
 * replies in a list. execute validates the payload and the rmi_port system property. It then calls
 * invoke once per element when the payload is a List, or once for any other payload. The useList
 * flag decides whether each argument is first wrapped in a one-element list, and invoke builds the
 * gateway address and returns the reply's payload.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * 本地调用交换服务接口
 *
 */
public class InvokeIntegrationRMITransformer implements DeeTransformer {

    protected Log logger = LogFactory.getLog(getClass());

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        Object payload = message.getPayload();
        if (payload == null) {
            throw new RuntimeException("需要发送的数据不能为空!");
        }

        String requestChannel = (String) properties.get("requestChannel");
        //是否使用list
        boolean useList = (boolean) properties.get("useList");
        String rmi_port = System.getProperty("rmi_port");
        if (rmi_port == null || "".equals(rmi_port)) {
            throw new RuntimeException("rmi_port is required!");
        }

        List resultList = new ArrayList();
        if (payload instanceof List) {
            int size = ((List) payload).size();
            // For example, payload [a, b] with useList true sends [a] and then [b], and with
            // useList false sends a and then b. Either way the result is [reply(a), reply(b)] in
            // input order.
            for (int i = 0; i < size; i++) {
                if (useList == true) {
                    List list = new ArrayList();
                    list.add(((List) payload).get(i));
                    Object rv = invoke(list, requestChannel, rmi_port);
                    resultList.add(rv);
                    logger.info("Invoke rmi service return value = " + rv);
                } else {
                    Object rv = invoke(((List) payload).get(i), requestChannel, rmi_port);
                    resultList.add(rv);
                    logger.info("Invoke rmi service return value = " + rv);
                }
            }
        } else {
            // A payload that is not a list still yields a list, holding one reply.
            if (useList == true) {
                List list = new ArrayList();
                list.add(payload);
                Object rv = invoke(list, requestChannel, rmi_port);
                resultList.add(rv);
                logger.info("Invoke rmi service return value = " + rv);
            } else {
                Object rv = invoke(payload, requestChannel, rmi_port);
                resultList.add(rv);
                logger.info("Invoke rmi service return value = " + rv);
            }

        }

        return resultList;
    }

    public Object invoke(Object param, String requestChannel, String rmi_port) {
        @SuppressWarnings("unchecked")
		RmiOutboundGateway gateway = new RmiOutboundGateway("rmi://localhost:" + rmi_port + "/" + "com.vellelia.dee.integration.rmiGateway." + requestChannel);
        Message msg = MessageBuilder.withPayload(param).build();
        Message rs = (Message) gateway.handleRequestMessage(msg);
        return rs.getPayload();
    }

}
