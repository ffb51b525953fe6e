/*
 * Turns the message payload into XStream XML or back into an object, chosen by the boolean
 * "xstream" property. Byte arrays and input streams are first read as text, using the "encoding"
 * property when it is set, and then passed to ObjectEncodingHelper. Any exception in that stage
 * becomes a RuntimeException without the original cause.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class XStreamTransformer implements DeeTransformer {

    @SuppressWarnings("unchecked")
    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        //对象转换为XML的boolean标志
        boolean toXml = (boolean)properties.get("xstream");
        String encoding = (String)properties.get("encoding");

        Object ret = message.getPayload();
        try{
            //解析当前消息Payload
            if(ret instanceof byte[]) {
                // Without an encoding, the bytes are decoded with the platform default charset.
                ret = encoding == null ? new String((byte[])ret) : new String((byte[])ret, encoding);
            }else if(ret instanceof InputStream) {
                try (InputStream in = (InputStream)ret){
                    ret = IOUtils.toString(in, encoding);
                }
            }

            if(toXml) {
                ret = ObjectEncodingHelper.toXStream((Serializable)ret);
            }else {
                ret = ObjectEncodingHelper.fromXStream((String)ret);
            }

        }catch (Exception ex) {
            throw new RuntimeException("序列化失败！");
        }

        return ret;
    }
}
