/*
 * Keeps the open sync sessions and implements the server side of config sync over WebSocket. Two
 * maps are shared by every endpoint instance: sessionPools maps a client IP to its session, and
 * hashcodeMappingIp maps a session key to that IP, so the close and error handlers can find an IP
 * from the session alone. It also notifies clients, lists the connected IPs, reports the node's
 * sync role from the RUNNING_CLIENT and CONFIG_SERVER properties, and reads that role's daily sync
 * log.
 */
package com.vellelia.dee.integration.configfilesync.websocket;

import com.vellelia.dee.integration.configfilesync.SyncManage;
import com.vellelia.dee.integration.configfilesync.SyncObject;
import com.vellelia.dee.integration.configfilesync.SyncServerMethod;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component
public class WebSocketServerMethod extends SyncManage  implements SyncServerMethod{
	private final ConcurrentHashMap<String, Session> sessionPools = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, String> hashcodeMappingIp = new ConcurrentHashMap<>();

	/**
	 * 发送消息
	 *
	 * @param userIp
	 * @param message
	 */
	public void sendMessage(String userIp, String message) {
		Session session = sessionPools.get(userIp);
		if (session != null) {
			// Locking on the session keeps two threads from sending on the same session's async
			// remote at the same time.
			synchronized (session) {
				session.getAsyncRemote().sendText(message);
			}
		}
	}
	
	public String getIp(Session session) {
		// The key is the string concatenation of hashCode and id; for example, hashCode 12345 with
		// id "7" gives "123457". A session that was never added yields null.
		return hashcodeMappingIp.get(session.hashCode()+session.getId());
	}
	
	public void addSession(String userIp, Session session) {
		sessionPools.put(userIp, session);
		hashcodeMappingIp.put(session.hashCode()+session.getId(), userIp);
	}
	
	public void removeSession(Session session) {
		String hashcodeinfo=session.hashCode()+session.getId();
		// Removes only the pool entry for the IP that was registered with this session's key.
		sessionPools.remove(hashcodeMappingIp.get(hashcodeinfo));
	}
	
	@Override
	public void noticeClientUpdate(List<String> ipList) {
		SyncObject so=new SyncObject();
		// Code "u" tells clients to ask for an update; sendMessage skips any IP that has no open
		// session.
		so.setCode("u");
		so.setMsg("快来更新吧!");
		String msg=JSONUtil.toJson(so);
		for(String ip:ipList) {
			this.sendMessage(ip, msg);
		}
	}

	@Override
	public List<String> getClientIPs() {
		List<String> list=new ArrayList<String>();
		// The list is a snapshot of the keys at call time, taken through the map's weakly
		// consistent enumeration.
		Enumeration<String> ek = sessionPools.keys();
		while(ek.hasMoreElements()) {
			list.add(ek.nextElement());
		}
		return list;
	}
	
	@Override
	public String getType() {
		return "websocket";
	}
	
	@Override
	public String getSyncType() {
		String runningClient=this.getProperty("RUNNING_CLIENT");
		String configServer=this.getProperty("CONFIG_SERVER");
		// If both flags are "true", the client role wins. If neither is set, the message string is
		// returned, and getSyncLogFile then uses it as a directory name.
		if(runningClient!=null&&"true".equalsIgnoreCase(runningClient)) {
			return "client";
		}else if(configServer!=null&&"true".equalsIgnoreCase(configServer)){
			return "server";
		}
		return "没有进行同步属性设置！";
	}
	
	@Override
	public List getSyncLogFile(String date) throws Exception {
		List list=new ArrayList();
		// Reads LOG_UPDATECONFIG_PATH/<syncType>/<date>.txt; a missing file gives an empty list.
		File file=new File(DeployConstant.LOG_UPDATECONFIG_PATH+"/"+this.getSyncType()+"/"+date+".txt");
		if(!file.exists()) {
			return list;
		}
		String content=FileUtils.readFileToString(file, "UTF-8");
		// Entries are separated by the marker line; blank pieces are skipped and each remaining
		// piece is parsed as one JSON map.
		String[] source=content.split("===================BokeDee===================");
		Map m=null;
		for(String str:source) {
			if(str.trim().length()==0) {
				continue;
			}
			m=JSONUtil.fromJsonToMap(str);
			list.add(m);
		}
		return list;
	}
	
	@Override
	public boolean isServer() {
		String configServer=this.getProperty("CONFIG_SERVER");
		// Uses the same test as the server branch of getSyncType but ignores RUNNING_CLIENT.
		if(configServer!=null&&"true".equalsIgnoreCase(configServer)){
			return true;
		}
		return false;
	}


}
