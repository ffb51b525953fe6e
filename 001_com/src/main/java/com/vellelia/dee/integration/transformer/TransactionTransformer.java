/*
 * Sends the payload to sendChannel and waits for a reply inside a transaction with REQUIRED
 * propagation and READ_COMMITTED isolation, returning the reply payload. On failure the
 * transaction is marked rollback-only. A message that carries the Retry_Message header rethrows
 * the exception. Any other message sends the exception to errorChannel, records its text in
 * bokedee_error_info, sets dee_skip_log and returns the error channel's reply.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.Map;

import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionTransformer implements DeeTransformer {

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        TransactionTemplate transactionTemplate = (TransactionTemplate) properties.get("transactionTemplate");
        
        final MessageChannel sendChannel = (MessageChannel) properties.get("sendChannel");
        final MessageChannel errorChannel = (MessageChannel) properties.get("errorChannel");
        
        // These setters change the TransactionTemplate passed in through properties, so the
        // settings remain on that shared object for its other users.
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        transactionTemplate.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);

        Object returnObject = transactionTemplate.execute(new TransactionCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                try {
                    //sendAndReceive方式
                    MessagingTemplate template = new MessagingTemplate();
                    Message<?> reply = template.sendAndReceive(sendChannel,
                            MessageBuilder.withPayload(message.getPayload()).build());
                    return reply.getPayload();
                
                } catch (Exception e) {
                    // Rollback-only makes the transaction roll back even when the error path below
                    // returns normally.
                    status.setRollbackOnly();
                    
                    //保证重试时进入此异常处理类，否则在事务中捕获此异常后无法再次处理。
                    if(message.getHeaders().get("Retry_Message") != null){
                        throw e;
                    }else{
                        //sendAndReceive方式
                        MessagingTemplate template = new MessagingTemplate();
                        // The error channel receives the exception object itself as its payload.
                        Message<?> reply = template.sendAndReceive(errorChannel,
                                MessageBuilder.withPayload(e).build());
                        message.setInboundProperty("bokedee_error_info", e.getMessage());
                        message.setInboundProperty("dee_skip_log", true); //跳过此处出错时写入log
                        return reply.getPayload();
                    }


                }
            }

        });

        return returnObject;
    }

}
