package com.vellelia.dee.web.util;

import com.vellelia.himalaya.util.TextFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取文件工具类
 *
 */
public class FileReadUtil {
    /**
     * classloader 获取资源文件内容
     * @param url           文件路径
     * @param encoding      编码方式
     * @return              文件内容
     */
    public static String readFileWithCl(String url, String encoding){
        // Resolved through the class loader, so url is a classpath path without a leading slash.
        try (InputStream inputStream = FileReadUtil.class.getClassLoader().getResourceAsStream(url); ) {
            // A missing resource gives null instead of an exception.
            if (inputStream == null) return null;
            return TextFileUtil.readAsText(inputStream, encoding);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * classloader 获取资源文件内容
     * @param url           文件路径
     * @return              文件内容
     */
    public static String readFileWithCl(String url){
        return readFileWithCl(url, "UTF-8");
    }
    
    /**
     * 读取文件内容
     * @param file          文件
     * @param encoding      编码方式
     * @return              文件内容
     */
    public static String readContent(File file, String encoding){
        // A missing file surfaces as a RuntimeException, unlike readFileWithCl's null.
        try (InputStream inputStream = new FileInputStream(file); ) {
            return TextFileUtil.readAsText(inputStream, encoding);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 读取文件内容
     * @param file          文件
     * @return              文件内容
     */
    public static String readContent(File file){
        return readContent(file, "UTF-8");
    }
}
