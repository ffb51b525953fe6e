/*
 * Converts a Mule payload to or from XStream form through ObjectEncodingHelper, with the xstream
 * flag picking the direction. Byte arrays and input streams are first read into a String; other
 * payloads pass through unchanged.
 */
package com.vellelia.dee.mule.util.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractTransformer;

/**
 * 判断是否是xstream转换
 * */
public class XStreamTransformer extends AbstractTransformer {

    /**
     * True encodes the payload; false, the default, decodes a String payload.
     */
    private boolean xstream;
    /**
     * Charset for byte and stream payloads; for byte arrays null falls back to the encoding passed
     * to doTransform.
     */
    private String encoding;

    protected Object doTransform(Object src, String fencoding) throws TransformerException {
        try {
            Object data;
            if(src instanceof byte[]){
                data = new String((byte[])src,encoding == null ? fencoding : encoding);
            }else if(src instanceof InputStream){
                data = IOUtils.toString((InputStream)src, encoding);
            }
            else{
                data = src;
            }
            // A payload that isn't Serializable or String fails its cast here, and the catch below
            // wraps that failure.
            if (xstream) {
                return ObjectEncodingHelper.toXStream((Serializable) data);
            }
            else {
                return ObjectEncodingHelper.fromXStream((String) data);
            }
        }
        catch (Exception ex) {
            throw new TransformerException(
                    CoreMessages.transformFailed(src.getClass().getName(), "String or Serializable"),
                    this, ex);
        }
    }

    public boolean isXstream() {
        return xstream;
    }

    public void setXstream(boolean xstream) {
        this.xstream = xstream;
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
}
