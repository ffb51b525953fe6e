/*
 * Lazily builds one shared DeeClassLoader over the .jar files in the directory named by the
 * extend_path system property. It also passes in a per-jar status map read from an IgnoreInfo JSON
 * file in that directory, and uses this helper's own loader as the parent. loadClass goes through
 * the shared loader. releaseLoader closes it and clears the field, so the next call builds a new
 * loader and scans the directory again.
 */
package com.vellelia.dee.integration.classloader;

import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * dee类加载器,用于调用外部jar包中的类
 *
 */
public class DeeClassLoaderHelper {

	private static Log logger = LogFactory.getLog(DeeClassLoaderHelper.class);
	
	/**
	 * volatile so that the double-checked locking in getClassLoader hands a fully built loader to
	 * other threads.
	 */
	private static volatile DeeClassLoader deeClassLoader = null;
	
	/**
	 * 获取ClassLoader
	 * @return
	 */
	public static final DeeClassLoader getClassLoader(){
		if(null == deeClassLoader) {
			synchronized(DeeClassLoaderHelper.class) {
				if(null == deeClassLoader) {
					logger.info("init DeeClassLoader...");
					deeClassLoader = new DeeClassLoader(getJarUrls(),getJarsIgnoreStatus(),DeeClassLoaderHelper.class.getClassLoader());
					logger.info("end init DeeClassLoader...");
				}
			}
			
		}
		return deeClassLoader;
	}
	
	/**
	 * 加载类
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 */
	public static final Class<?> loadClass(String className)throws ClassNotFoundException{
		getClassLoader();
		return deeClassLoader.loadClass(className);
	}
	
	/**
	 * 释放ClassLoader
	 */
	public static final void releaseLoader()throws Exception{
		logger.info("release DeeClassLoader...");
		if(null == deeClassLoader) {
			return;
		}
		deeClassLoader.close();
		deeClassLoader = null;
		
	}
	
	/**
	 * Lists only the top-level .jar files of extend_path. An unset property, a path that is not a
	 * directory, or any exception while listing or converting paths yields an empty array.
	 */
	static final URL[] getJarUrls(){
		String extend_path = System.getProperty("extend_path");
		if(StringUtils.isNotEmpty(extend_path)) {
			File rootDir = new File(extend_path);
			if(rootDir.isDirectory()) {
				try {
					File[] ext_files =rootDir.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.endsWith(".jar");
							}
						});
					URL[] urls = new URL[ext_files.length];
					for(int i = 0; i < ext_files.length; i++) {
						urls[i] = ext_files[i].toURI().toURL();
					}
					return urls;
				}catch(Exception e) {
					//ignore
				}
				
			}
		}
		return new URL[0];
	}
	
	/**
	 * Parses extend_path/IgnoreInfo as a JSON map. Without the property or the file, or on an
	 * IOException while reading, an empty map is returned.
	 */
	static final Map<String,Integer> getJarsIgnoreStatus(){
		String extend_path = System.getProperty("extend_path");
		if(StringUtils.isNotEmpty(extend_path)) {
			File ignoreInfo = new File(extend_path+"/IgnoreInfo");
			if(ignoreInfo.exists()) {
				try {
					String fileStr = FileUtils.readFileToString(ignoreInfo, StandardCharsets.UTF_8);
					return JSONUtil.fromJsonToMap(fileStr);
				}catch(IOException e) {
					//ignore
				}
			}
		}
		return new HashMap<>();
	}
}
