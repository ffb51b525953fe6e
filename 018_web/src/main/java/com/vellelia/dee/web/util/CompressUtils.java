/*
 * Gzips a byte array in memory and inflates it back. Both methods read in 1024-byte chunks, return
 * null for null input and wrap any checked failure in a RuntimeException.
 */
package com.vellelia.dee.web.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字节压缩的工具类
 */
public class CompressUtils {
    // 压缩
    public static final byte[] compress(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzipOut = new GZIPOutputStream(baos);) {
            byte[] data = new byte[1024];
            int count = -1;
            while ((count = bais.read(data, 0, 1024)) != -1) {
                gzipOut.write(data, 0, count);
            }
            // finish writes the gzip trailer into baos; reading the buffer before this would give
            // an incomplete stream that decompress cannot read.
            gzipOut.finish();
            gzipOut.flush();
            byte[] rsbytes = baos.toByteArray();
            baos.flush();
            return rsbytes;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    // 解压缩
    public static final byte[] decompress(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                GZIPInputStream gzipIn = new GZIPInputStream(byteArrayInputStream)) {
            byte[] data = new byte[1024];
            int count = -1;
            while ((count = gzipIn.read(data, 0, 1024)) != -1) {
                byteArrayOutputStream.write(data, 0, count);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
