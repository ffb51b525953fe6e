/*
 * Holds two shared, mutable static lookup tables keyed by string codes: one maps storage-type
 * codes to display names, and the other starts empty. The setters swap in a whole new map rather
 * than editing entries, so callers holding the old map keep seeing the old entries.
 */
package com.vellelia.dee.web.deploy.constant;

import java.util.HashMap;
import java.util.Map;

public class StorageTypeConstant {
	
	private static Map<String, String> STORAGE_CLASSNAME = new HashMap<String, String>();

	/**
	 * Code "2" has no entry, so looking it up returns null.
	 */
	public static Map<String, String> STORAGE_TYPES = new HashMap<String, String>(){
		private static final long serialVersionUID = 5825745135993968220L;

		{
			put("0", "关系型数据库");
			put("1", "MongoDB");
			put("3", "ElasticSearch");
			put("4", "InfluxDB");
		}
	};

	public static Map<String, String> getStorageTypes() {
		return STORAGE_TYPES;
	}

	public static void setStorageTypes(Map<String, String> storageTypes) {
		STORAGE_TYPES = storageTypes;
	}

	public static Map<String, String> getStorageClassname() {
		return STORAGE_CLASSNAME;
	}

	public static void setStorageClassname(Map<String, String> storageClassname) {
		STORAGE_CLASSNAME = storageClassname;
	}
}
