/*
 * Routes a payload to either a same-VM RMI service or an HTTP endpoint, depending on which rule in
 * urlDataMap matches it. execute applies doVMOrHTTPDispatch to each element of a List payload, or
 * to the payload itself, and returns the replies in the same shape. Each rule map carries an
 * expression, a value to compare with, and either vmUrl or httpUrl. The first matching rule
 * decides the target; with no match the input comes back unchanged.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.transformer.expression.ExpressionManager;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.http.BokeDeePost;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class DispatchWithEditTransformer implements DeeTransformer {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        Boolean useList = (Boolean) properties.get("useList");
        List<Map> urlDataMap = (List<Map>) properties.get("urlDataMap");

        Object payload = message.getPayload();
        if (payload == null) {
            throw new RuntimeException("当前transformer[" + this.getClass().getName() + "] 不支持数据类型为[null]的数据");
        }
        try {
            if (message.getPayload() instanceof java.util.List) {
                List list = (List) payload;
                List retList = new ArrayList();
                for (int i = 0; i < list.size(); i++) {
                    retList.add(doVMOrHTTPDispatch(list.get(i), useList, urlDataMap));
                }
                return retList;
            } else {
                return doVMOrHTTPDispatch(payload, useList, urlDataMap);
            }
        } catch (Exception e) {
            // A failure on any element is logged and rethrown wrapped in a RuntimeException, so it
            // stops the rest of a list.
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rules are tried in list order and the method returns at the first match. For example, with
     * rules valued A then B and a payload whose expression yields B, only the second rule's target
     * is called.
     */
    private Object doVMOrHTTPDispatch(Object payload, Boolean useList, List<Map> urlDataMap) throws Exception {

        String requestChannel = null;
        String httpUrl = null;
        String expression = null;
        String value = null;

        for (Map map : urlDataMap) {
            expression = (String) map.get("expression");
            value = (String) map.get("value");
            String parsedValue = null;
            // Expressions in the #[...] form are evaluated against the payload; other text is
            // taken literally, so a rule whose expression equals its value matches every payload.
            if (expression.startsWith("#[")) {
                Object evalValue = ExpressionManager.getInstance().evaluate(expression, payload, "UTF-8");
                // Only String or Integer results become comparable text. Any other non-null result
                // logs a warning and leaves parsedValue null, which cannot equal the value.
                if (evalValue != null && evalValue instanceof String || evalValue instanceof java.lang.Integer) {
                    parsedValue = String.valueOf(evalValue);
                } else if (evalValue != null) {
                    logger.warn("the data of expression is not correct");
                }
            } else {
                parsedValue = expression;
            }

            // The configured value is trimmed but the parsed value is not, so a value of " 5 "
            // matches a parsed "5", while a parsed " 5" does not.
            if (value.trim().equals(parsedValue)) {

                // A vmUrl entry takes priority, and its text names the RMI service reached on
                // localhost at the rmi_port system property.
                if (map.containsKey("vmUrl")) {
                    requestChannel = (String) map.get("vmUrl");

                    if (useList) {
                        List list = new ArrayList();
                        list.add(payload);

                        RmiOutboundGateway gateway = new RmiOutboundGateway("rmi" + "://" + "localhost" + ":"
                                + System.getProperty("rmi_port") + "/" + "com.vellelia.dee.integration.rmiGateway."
                                + requestChannel);

                        Message msg = MessageBuilder.withPayload(list).build();

                        Message rs = (Message) gateway.handleRequestMessage(msg);

                        logger.info("Invoke Vm service return value = " + rs.getPayload());
                        return rs.getPayload();
                    } else {

                        RmiOutboundGateway gateway = new RmiOutboundGateway("rmi" + "://" + "localhost" + ":"
                                + System.getProperty("rmi_port") + "/" + "com.vellelia.dee.integration.rmiGateway."
                                + requestChannel);

                        Message msg = MessageBuilder.withPayload(payload).build();

                        Message rs = (Message) gateway.handleRequestMessage(msg);

                        logger.info("Invoke Vm service return value = " + rs.getPayload());
                        return rs.getPayload();
                    }
                } else {
                    // Without vmUrl, the rule's httpUrl receives the XStream-encoded payload,
                    // wrapped in a one-element list when useList is set, and the HTTP reply string
                    // is returned.
                    httpUrl = (String) map.get("httpUrl");

                    BokeDeePost bdp = new BokeDeePost();
                    if (useList) {
                        List list = new ArrayList();
                        list.add(payload);
                        return bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) list));
                    } else {
                        return bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) payload));
                    }
                }
            }
        }

        return payload;
    }

}
