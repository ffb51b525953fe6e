/*
 * One shared instance holds a concurrent map from interface name to MuleContext, so threads can
 * read and register contexts without extra locking.
 */
package com.vellelia.dee.mule.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.MuleContext;

/**
 * Holds the running MuleContext of each interface folder, by interface name.
 */
public class MuleExtManage {

	private static final MuleExtManage instance = new MuleExtManage();

	private Map<String, MuleContext> folderContextMap = new ConcurrentHashMap<String, MuleContext>();

	public static MuleExtManage getInstance() {
		return instance;
	}

	public Map<String, MuleContext> getFolderContextMap() {
		return folderContextMap;
	}

	public void setFolderContextMap(Map<String, MuleContext> folderContextMap) {
		// Merges into the existing map instead of replacing it, so an entry with the same name is
		// overwritten.
		this.folderContextMap.putAll(folderContextMap);
	}
}
