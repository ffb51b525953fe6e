/*
 * Builds a registry of YU_Interface implementations once, at class load, from sdi.properties,
 * mapping each key to a new instance of the class named by its value. getYuImpl returns null for
 * unknown types.
 */
package com.vellelia.dee.web.newSimpleDeploy;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleDeployFactory {
	private static Log log = LogFactory.getLog(SimpleDeployFactory.class);
	private static Map<String, YU_Interface> map = new ConcurrentHashMap<>();

	static {
		Properties p = new Properties();
		// A missing resource or a failing class is only logged; entries registered before the
		// failure stay.
		try (InputStream is = (SimpleDeployFactory.class.getClassLoader()
				.getResourceAsStream("com/vellelia/dee/web/newSimpleDeploy/sdi.properties"))) {
			p.load(is);
			Set<Object> keys = p.keySet();
			for (Object key : keys) {
				String className = p.getProperty((String) key);
				Class<?> clazz = Class.forName(className);
				YU_Interface obj = (YU_Interface) clazz.newInstance();
				map.put((String) key, obj);
			}
		} catch (Exception e) {
			log.error("获取预配置实现出错了!", e);
		}
	}

	public static YU_Interface getYuImpl(String type) {
		return map.get(type);
	}

}
