/*
 * Shared scheduling runtime state held in one lazily created instance: runtime info per schedule
 * name, a MuleContext per folder, a database path, a log operator and a log retention count in
 * days; the setters store the given maps themselves rather than copies.
 */
package com.vellelia.dee.timing.runtime;

import com.vellelia.dee.timing.ILogOperate;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleContext;

public class ScheduleRuntimeManage {
	private static ScheduleRuntimeManage smm = null;
	/**
	 * Stays null until setFolderContextMap is called.
	 */
	private Map<String,MuleContext> folderContextMap = null;
	private String neo4jDbPath;
	private ILogOperate logOrerate;
	/**
	 * Defaults to 90 until set.
	 */
	private Long keepLogDays  = 90L;
	private Map<String,ScheduleRuntimeInfo> scheduleMiMap = new HashMap<String,ScheduleRuntimeInfo>();
	public Map<String, ScheduleRuntimeInfo> getScheduleMiMap() {
		return scheduleMiMap;
	}
	
	
	public void setScheduleMiMap(Map<String, ScheduleRuntimeInfo> scheduleMiMap) {
		this.scheduleMiMap = scheduleMiMap;
	}
	
	
	/**
	 * Returns null when no schedule has that name.
	 */
	public ScheduleRuntimeInfo getScheduleMi(String scheduleName){
		return this.scheduleMiMap.get(scheduleName);
	}
    private ScheduleRuntimeManage(){

    }
    
 
    
    public static ScheduleRuntimeManage getInstance(){
    	
    	if(smm==null){
    		synchronized(ScheduleRuntimeManage.class){
    			// Checked again inside the class lock so that a caller that waited on the lock
    			// does not create a second instance.
    			if(smm==null){
    				smm=new ScheduleRuntimeManage();
    			}
    		}
    	}
    	return smm;
    }



	public Map<String, MuleContext> getFolderContextMap() {
		return folderContextMap;
	}

	public void setFolderContextMap(Map<String, MuleContext> folderContextMap) {
		this.folderContextMap = folderContextMap;
	}

	public String getNeo4jDbPath() {
		return neo4jDbPath;
	}

	public void setNeo4jDbPath(String neo4jDbPath) {
		this.neo4jDbPath = neo4jDbPath;
	}

	public Long getKeepLogDays() {
		return keepLogDays;
	}

	public void setKeepLogDays(Long keepLogDays) {
		this.keepLogDays = keepLogDays;
	}

	public ILogOperate getLogOrerate() {
		return logOrerate;
	}

	public void setLogOrerate(ILogOperate logOrerate) {
		this.logOrerate = logOrerate;
	}

}
