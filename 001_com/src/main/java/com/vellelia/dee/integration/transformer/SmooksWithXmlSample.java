/*
 * Runs the message payload through Smooks, configured by the configData XML string, and returns
 * the result of a JAVA-type PayloadProcessor. One Smooks instance and its processor are cached for
 * each distinct config text, and createSmooks fills both maps under a lock on this transformer.
 * Each call builds a fresh UTF-8 execution context and turns the payload into a String before
 * processing.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.UnsupportedDataTypeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.milyn.Smooks;
import org.milyn.container.ExecutionContext;
import org.milyn.container.plugin.PayloadProcessor;
import org.milyn.container.plugin.ResultType;
import org.springframework.util.Assert;

public class SmooksWithXmlSample implements DeeTransformer {

    /**
     * The maps are keyed by the full config text, and entries are never removed, so each distinct
     * configData stays cached for as long as this transformer lives.
     */
    private final Map<String, Smooks> smooksMap = new ConcurrentHashMap<String, Smooks>();
    private final Map<String, PayloadProcessor> payloadProcessorMap = new ConcurrentHashMap<String, PayloadProcessor>();

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        String configData = (String) properties.get("configData");
        // Assert.notNull throws IllegalArgumentException with this message.
        Assert.notNull(configData, "configData must not be null!");
        
        String javaResultBeanId = (String) properties.get("javaResultBeanId");
        
        // The Smooks instance is shared, but each call gets its own execution context.
        ExecutionContext executionContext = createSmooks(configData).createExecutionContext();
        executionContext.setContentEncoding("UTF-8");
        
        if(payloadProcessorMap.get(configData) != null){
            if(javaResultBeanId != null && !"".equals(javaResultBeanId)){
                // This changes the shared cached processor, so the id stays in place for later
                // calls with the same config that pass no id.
                payloadProcessorMap.get(configData).setJavaResultBeanId(javaResultBeanId);
            }
          //处理源消息体
            Object payload = message.getPayload();
            String data = null;

            if (payload instanceof String) {
                data = (String) payload;
            } else if (payload instanceof File) {
                data = FileUtils.readFileToString((File) payload, "UTF-8");
            } else if (payload instanceof byte[]) {
                data = new String((byte[]) payload, "UTF-8");
            } else if (payload instanceof InputStream) {
                // try-with-resources closes the caller's stream after it is read.
                try (final InputStream is = (InputStream) payload) {
                    data = IOUtils.toString(is, "UTF-8");
                }
            } else {
                // A null payload also ends up here and fails on getClass with a
                // NullPointerException.
                throw new UnsupportedDataTypeException("[SmooksWithXmlSample]不支持消息类型为[" + payload.getClass() + "]");
            }

            return payloadProcessorMap.get(configData).process(data, executionContext);
        }else{
            return null;
        }
    }

    /**
     * 此方法采用单例模式生成smooks(避免smooks重复创建资源消耗)
     * 采用双检锁的办法，加锁只有在第一次实例化Smooks的情况才会生效，其它情况下由于对象已实例化将不存在加锁
     * 
     * @param configData
     * @return
     * @throws Exception
     */
    private Smooks createSmooks(String configData) throws Exception {
        if (smooksMap.get(configData) == null) {
            synchronized (this) {
                if (smooksMap.get(configData) == null) {
                    // The config text is turned into bytes with the platform default charset,
                    // unlike the payload, which is always read as UTF-8.
                    Smooks smooks = new Smooks(new ByteArrayInputStream(configData.getBytes()));
                    // The processor is stored before the Smooks instance, so a thread that passes
                    // the unlocked check always finds its processor.
                    payloadProcessorMap.put(configData, new PayloadProcessor(smooks, ResultType.valueOf("JAVA")));
                    smooksMap.put(configData, smooks);
                }
            }
        }
        // This read is outside the lock and returns the instance stored by whichever thread
        // created it.
        return smooksMap.get(configData);
    }

}
