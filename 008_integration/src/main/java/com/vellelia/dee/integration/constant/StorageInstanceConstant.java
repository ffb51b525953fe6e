/*
 * Maps string keys to NodeLog implementations, one instance of each created when the class loads
 * and shared by all callers. The setter can replace the whole map.
 */
package com.vellelia.dee.integration.constant;

import com.vellelia.dee.integration.channel.interceptor.log.DatabaseLogImpl;
import com.vellelia.dee.integration.channel.interceptor.log.EsLogImpl;
import com.vellelia.dee.integration.channel.interceptor.log.InfluxDBLogImpl;
import com.vellelia.dee.integration.channel.interceptor.log.MongoDBLogImpl;
import com.vellelia.dee.integration.channel.interceptor.log.NodeLog;

import java.util.HashMap;
import java.util.Map;

public class StorageInstanceConstant {
	/**
	 * Filled through an anonymous HashMap subclass; a lookup of any key other than these four
	 * returns null, and the map is not synchronized.
	 */
	public static Map<String, NodeLog> STORAGE_INSTANCES = new HashMap<String, NodeLog>() {

		// Declared because the anonymous subclass inherits HashMap's Serializable.
		private static final long serialVersionUID = 5825745135993968221L;

		{
			put("0", new DatabaseLogImpl());
			put("1", new MongoDBLogImpl());
			put("3", new EsLogImpl());
			put("4", new InfluxDBLogImpl());
		}
	};
	
	public static Map<String, NodeLog> getStorageInstances() {
		return STORAGE_INSTANCES;
	}

	public static void setStorageInstances(Map<String, NodeLog> storageInstances) {
		STORAGE_INSTANCES = storageInstances;
	}
	

}
