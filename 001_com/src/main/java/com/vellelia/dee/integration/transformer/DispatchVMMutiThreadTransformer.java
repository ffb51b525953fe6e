/*
 * Hands a message payload to a service in the same VM through an RMI gateway on localhost. The
 * port comes from the rmi_port system property and the service name from the dispatchService
 * property. A List payload is split into one task per element on the supplied TaskExecutor, and
 * those replies are only logged. Any other payload is sent synchronously on the calling thread.
 * Either way the method returns the original payload, not the service replies.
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
import org.springframework.core.task.TaskExecutor;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class DispatchVMMutiThreadTransformer implements DeeTransformer {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        String requestChannel = (String) properties.get("dispatchService");
        // Read once here and held in a final local so the anonymous tasks below can use it.
        final String rmi_port = System.getProperty("rmi_port");
        final Boolean useList = (Boolean) properties.get("useList");
        TaskExecutor taskExecutor = (TaskExecutor) properties.get("taskExecutor");

        if (message.getPayload() == null) {
            throw new RuntimeException("当前transformer[" + this.getClass().getName() + "] 不支持数据类型为[null]的数据");
        }

        List list1 = null;
        List resultList = new ArrayList();
        try {
            if (message.getPayload() instanceof java.util.List) {
                final List payload = (List) message.getPayload();

                // each element is dispatched asynchronously on the task executor
                for (int i = 0; i < payload.size(); i++) {
                    // The loop index is copied into a final local because the anonymous Runnable
                    // can only capture effectively final values, so each task reads its own
                    // element when it runs.
                    final int finalI = i;
                    if (useList) {
                        list1 = new ArrayList();
                        list1.add(payload.get(i));
                        // list1 is reassigned on every pass, so each task captures this final
                        // reference to its own one-element list.
                        final List itemList = list1;
                        taskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    RmiOutboundGateway gateway = new RmiOutboundGateway("rmi" + "://" + "localhost" + ":"
                                            + rmi_port + "/" + "com.vellelia.dee.integration.rmiGateway." + requestChannel);

                                    Message msg = MessageBuilder.withPayload(itemList).build();

                                    Message rs = (Message) gateway.handleRequestMessage(msg);

                                    if (rs != null && rs.getPayload() != null) {
                                        logger.info("Invoke Vm service return value = " + rs.getPayload());
                                    }
                                } catch (Exception e) {
                                    // Failures inside a task are logged and dropped here, so they
                                    // do not reach the outer catch and the caller is not told
                                    // about them.
                                    logger.error(e.getMessage(), e);
                                }
                            }
                        });
                    } else {
                        taskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    RmiOutboundGateway gateway = new RmiOutboundGateway("rmi" + "://" + "localhost" + ":"
                                            + rmi_port + "/" + "com.vellelia.dee.integration.rmiGateway." + requestChannel);

                                    Message msg = MessageBuilder.withPayload(payload.get(finalI)).build();

                                    Message rs = (Message) gateway.handleRequestMessage(msg);

                                    if (rs != null && rs.getPayload() != null) {
                                        logger.info("Invoke Vm service return value = " + rs.getPayload());
                                    }
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            }
                        });
                    }
                }
            } else {
                // A non-list payload is sent on the calling thread, and this call waits for the
                // reply, which is stored in resultList and logged.
                if (useList) {
                    list1 = new ArrayList();
                    list1.add(message.getPayload());

                    RmiOutboundGateway gateway = new RmiOutboundGateway("rmi" + "://" + "localhost" + ":" + rmi_port + "/"
                            + "com.vellelia.dee.integration.rmiGateway." + requestChannel);

                    Message msg = MessageBuilder.withPayload(list1).build();

                    Message rs = (Message) gateway.handleRequestMessage(msg);
                    resultList.add(rs.getPayload());

                    logger.info("Invoke Vm service return value = " + rs.getPayload());
                } else {

                    RmiOutboundGateway gateway = new RmiOutboundGateway("rmi" + "://" + "localhost" + ":" + rmi_port + "/"
                            + "com.vellelia.dee.integration.rmiGateway." + requestChannel);

                    Message msg = MessageBuilder.withPayload(message.getPayload()).build();

                    Message rs = (Message) gateway.handleRequestMessage(msg);
                    resultList.add(rs.getPayload());

                    logger.info("Invoke Vm service return value = " + rs.getPayload());
                }
            }
        } catch (Exception e) {
            // Errors from the synchronous call, or from handing tasks to the executor, are logged
            // and rethrown wrapped in a RuntimeException.
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        // The caller gets the incoming payload back. resultList and the asynchronous replies do
        // not change the return value, and nothing waits for submitted tasks to finish.
        return message.getPayload();
    }

}
