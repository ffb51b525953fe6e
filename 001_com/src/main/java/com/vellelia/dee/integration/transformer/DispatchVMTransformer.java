package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * Dispatches the payload to the VM service whose request channel dispatchService names (the build
 * puts there the channel of the service the wizards chose), over the local RMI gateway: each element
 * of a list payload in turn, or the payload itself, wrapped in a one-element list when useList is
 * true. Each call waits for the service's answer; the answers are returned as a list.
 */
public class DispatchVMTransformer implements DeeTransformer {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        Object payload = message.getPayload();
        if (payload == null) {
            throw new RuntimeException("当前transformer[" + getClass().getName() + "] 不支持数据类型为[null]的数据");
        }
        boolean useList = !"false".equals(String.valueOf(properties.get("useList")));
        RmiOutboundGateway gateway = new RmiOutboundGateway("rmi://localhost:" + System.getProperty("rmi_port")
                + "/com.vellelia.dee.integration.rmiGateway." + properties.get("dispatchService"));

        List<?> items = payload instanceof List ? (List<?>) payload : Collections.singletonList(payload);
        List<Object> resultList = new ArrayList<Object>();
        for (Object item : items) {
            Object sent = useList ? new ArrayList<Object>(Collections.singletonList(item)) : item;
            Message<?> rs = (Message<?>) gateway.handleRequestMessage(MessageBuilder.withPayload(sent).build());
            resultList.add(rs == null ? null : rs.getPayload());
            logger.info("Invoke Vm service return value = " + resultList.get(resultList.size() - 1));
        }
        return resultList;
    }
}
