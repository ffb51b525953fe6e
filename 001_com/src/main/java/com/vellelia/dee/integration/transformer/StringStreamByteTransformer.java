/*
 * Converts the payload between String, InputStream and byte[] forms using the given encoding. The
 * form is chosen by the case-insensitive targetType "string", "stream" or "byte". Byte data turned
 * into text passes through checkUTF8Bom, which drops a leading UTF-8 byte order mark. Any other
 * targetType falls through to return null, and any failure is rethrown wrapped in a
 * RuntimeException.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;
import org.springframework.util.Assert;

public class StringStreamByteTransformer implements DeeTransformer {

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        Object src = message.getPayload();
        String encoding = (String) properties.get("encoding");
        String targetType = (String) properties.get("targetType");

        // Both properties are required, even for conversions that never use the encoding.
        Assert.notNull(targetType, "targetType is not allow be null!");
        Assert.notNull(encoding, "encoding is not allow be null!");
        try {
            if ("string".equalsIgnoreCase(targetType)) {
                String data;
                if (src instanceof byte[]) { // 由于对不带BOM的文件大多情况转String后是乱码，因此目前特指UTF-8的处理！比较通用
                    byte[] bdata = (byte[]) src;
                    data = checkUTF8Bom(bdata, encoding);
                    
                } else if (src instanceof InputStream) {
                    // The stream is read to the end and closed by try-with-resources before it is
                    // decoded.
                    try (final InputStream is = (InputStream) src) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int b = 0;
                        while ((b = is.read()) != -1) {
                            baos.write(b);
                        }
                        byte[] by = baos.toByteArray();
                        data = checkUTF8Bom(by, encoding);
                    }
                } else {
                    // Any other payload is cast to String. A non-String value fails here with a
                    // ClassCastException, which the catch below wraps.
                    data = (String) src;
                }

                return data;
            } else if ("stream".equalsIgnoreCase(targetType)) {
                if (src instanceof String) {
                    return new ByteArrayInputStream(((String) src).getBytes(encoding));
                } else if (src instanceof byte[]) {
                    return new ByteArrayInputStream((byte[]) src);
                } else {
                    // Any other payload is Java-serialized, so the stream carries its serialized
                    // bytes and the payload must implement Serializable.
                    return new ByteArrayInputStream((byte[]) SerializationUtils.serialize((Serializable) src));
                }
            } else if ("byte".equalsIgnoreCase(targetType)) {
                if (src instanceof String) {
                    return src.toString().getBytes(encoding);
                } else if (src instanceof InputStream) {
                    try (final InputStream is = (InputStream) src) {
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        IOUtils.copyLarge(is, byteOut);
                        return byteOut.toByteArray();
                    }
                } else {
                    // A byte[] payload, or any other type, is returned as it is.
                    return src;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return null;
    }
    
    /**
     * 验证字符串是否采用UTF-8的BOM格式.默认通过转换为String判断乱码情况下会
     * 使得响应消息也带有三个乱码字符，比如：ï»¿
     * @param bdata
     * @param encoding
     * @return
     * @throws UnsupportedEncodingException
     */
    private String checkUTF8Bom(byte[] bdata , String encoding) throws UnsupportedEncodingException{
        // -17, -69 and -65 are the signed byte values of EF BB BF. For example, the bytes EF BB BF
        // 41 decode from offset 3 with length 1, giving "A".
        String data;
        //识别UTF-8是否包含BOM（EF BB BF)，此字节序有的生成系统不会带BOM，有的会带3个*********(--!乱码!--)，需要识别出来把他去掉，否则业务系统无法使用
        if (bdata.length >= 3 && bdata[0] == -17 && bdata[1] == -69 && bdata[2] == -65) {
           data = new String(bdata, 3, bdata.length - 3 , encoding);
        } else {
           data = new String(bdata, encoding);
        }      
        
        return data;
    }

}
