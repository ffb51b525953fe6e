/*
 * Converts a payload among String, InputStream and byte array according to targetType, which is
 * matched case-insensitively against "string", "stream" and "byte". Text is decoded and encoded
 * with the encoding field rather than the encoding argument. A UTF-8 byte order mark is stripped
 * when bytes become a string. Streams and OutputHandler content are buffered fully in memory. Any
 * other targetType, including null, makes the transform return null.
 */
package com.vellelia.dee.mule.util.transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;
import org.mule.RequestContext;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.OutputHandler;
import org.mule.transformer.AbstractTransformer;

public class StringStreamByteTransformer extends AbstractTransformer {

    /**
     * Charset for every byte/string conversion in this class, UTF-8 unless set.
     */
    private String encoding = "UTF-8";
    /**
     * 目标类型，string/stream/byte
     */
    private String targetType;

    /**
     * The fencoding argument is not read; all conversions use the encoding field.
     */
    public Object doTransform(Object src, String fencoding) throws TransformerException {

        try {
            if ("string".equalsIgnoreCase(targetType)) {
                String data;
                if (src instanceof byte[]) {
                    data = checkUTF8Bom((byte[]) src);
                }
                else if (src instanceof InputStream) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int b = 0;
                    // Reads one byte at a time until end of stream; this stream is not closed
                    // here, unlike in the byte branch.
                    while ((b = ((InputStream) src).read()) != -1) {
                        baos.write(b);
                    }
                    byte[] by = baos.toByteArray();
                    data = checkUTF8Bom(by);
                }
                else {
                    // Any other source type must already be a String; otherwise the
                    // ClassCastException is wrapped in a TransformerException below.
                    data = (String) src;
                }
                return data;
            }
            else if ("stream".equalsIgnoreCase(targetType)) {

                if (src instanceof String) {
                    return new ByteArrayInputStream(((String) src).getBytes(encoding));
                }
                else if (src instanceof byte[]) {
                    return new ByteArrayInputStream((byte[]) src);
                }
                else if (src instanceof OutputHandler) {

                    OutputHandler oh = (OutputHandler) src;

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The handler writes into an in-memory buffer and is given the event returned
                    // by RequestContext.getEvent().
                    oh.write(RequestContext.getEvent(), out);
                    return new ByteArrayInputStream(out.toByteArray());
                }
                else {
                    // Other sources are Java-serialized with SerializationUtils, so they must
                    // implement Serializable or the cast fails.
                    return new ByteArrayInputStream(
                            (byte[]) SerializationUtils.serialize((Serializable) src));
                }

            }
            else if ("byte".equalsIgnoreCase(targetType)) {
                /*
                 * *String类型转换为byte[]类型。 *InputStream转换为byte[]类型。
                 * *OutputHandler转换为byte[]类型
                 */
                if (src instanceof String) {
                    return ((String) src).toString().getBytes(encoding);
                }
                else if (src instanceof InputStream) {
                    InputStream is = (InputStream) src;
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    try {
                        // Copies the whole stream, then closes it even if copying throws.
                        IOUtils.copyLarge(is, byteOut);
                    }
                    finally {
                        is.close();
                    }
                    return byteOut.toByteArray();
                }
                else if (src instanceof OutputHandler) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try {
                        ((OutputHandler) src).write(RequestContext.getEvent(), bytes);
                        return bytes.toByteArray();
                    }
                    catch (IOException e) {
                        throw new TransformerException(this, e);
                    }
                }
                else {
                    // Byte arrays and any other type pass through unchanged.
                    return src;
                }
            }
        }
        catch (Exception ex) {
            throw new TransformerException(this, ex);
        }
        // Reached only when targetType matches none of the three names.
        return null;
    }

    /**
     * The signed bytes -17, -69, -65 are EF BB BF. When the array starts with them, decoding
     * begins at offset 3, so a 5-byte input yields a string from its last 2 bytes. Arrays that are
     * shorter or lack the mark are decoded whole.
     */
    private String checkUTF8Bom(byte[] bdata) throws UnsupportedEncodingException {
        // 去掉UTF-8 BOM头（EF BB BF）
        if (bdata.length >= 3 && bdata[0] == -17 && bdata[1] == -69 && bdata[2] == -65) {
            return new String(bdata, 3, bdata.length - 3, encoding);
        }
        else {
            return new String(bdata, encoding);
        }
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }
}
