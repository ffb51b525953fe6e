/*
 * Serves the "/configfilesync" WebSocket endpoint, where execution-side clients compare their
 * interface list with this node's and receive the deploy configuration when the two differ. Each
 * connection is registered under its remote IP in the shared WebSocketServerMethod bean, which is
 * fetched lazily from the Spring context. Every open, close, processed message and error is
 * written to the "server" sync log as a map holding an "updatemessage" text and the "ip". The
 * remote IP is found by reading a chain of private fields of the session's async remote endpoint
 * through reflection.
 */
package com.vellelia.dee.integration.configfilesync.websocket;

import com.vellelia.dee.integration.configfilesync.SyncObject;
import com.vellelia.dee.integration.util.SpringContextUtil;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@ServerEndpoint("/configfilesync")
@Component
public class WebSocketServer {
	/**
	 * Filled lazily in onOpen and onMessage; onClose and onError use it as it is, so they rely on
	 * one of those having run on this instance first.
	 */
	private WebSocketServerMethod webSocketServerMethod;
	
	protected transient Log logger = LogFactory.getLog(this.getClass());

	/**
	 * 连接建立成功调用的方法
	 *
	 * @param session 可选的参数。session为与某个客户端的连接会话，需要通过它来给客户端发送数据
	 */
	@OnOpen
	public void onOpen(Session session) throws Exception {
		if(webSocketServerMethod==null) {
			webSocketServerMethod=SpringContextUtil.getBean(WebSocketServerMethod.class);
		}
		InetSocketAddress isa = this.getRemoteAddress(session);
		// Sessions are keyed by host address, so a second connection from the same IP replaces the
		// first one in the pool.
		webSocketServerMethod.addSession(isa.getAddress().getHostAddress(), session);
		Map map = new HashMap(); 
		map.put("updatemessage", "执行端["+isa.getAddress().getHostAddress()+"]已建立连接!");
		map.put("ip", isa.getAddress().getHostAddress());
		webSocketServerMethod.writeToLog("server",map);
	}

	/**
	 * 连接关闭调用的方法
	 */
	@OnClose
	public void onClose(Session session) throws Exception {
		logger.info("执行端["+webSocketServerMethod.getIp(session)+"]关闭了websocket连接");
		Map map = new HashMap(); 
		map.put("updatemessage", "执行端["+webSocketServerMethod.getIp(session)+"]已关闭连接!");
		map.put("ip", webSocketServerMethod.getIp(session));
		webSocketServerMethod.writeToLog("server",map);
		webSocketServerMethod.removeSession(session);
		
	}

	/**
	 * 收到客户端消息后调用的方法
	 *
	 * @param session 可选的参数
	 */
	@OnMessage
	public void onMessage(Session session, String message) {
		if(webSocketServerMethod==null) {
			webSocketServerMethod=SpringContextUtil.getBean(WebSocketServerMethod.class);
		}
		try {
			String cip=this.getRemoteAddress(session).getAddress().getHostAddress();
			Map map = new HashMap(); 
			SyncObject so= new SyncObject();
			// Only a node whose CONFIG_SERVER property is "true" answers; any other node replies
			// with code "e" and returns without writing a log entry.
			if(!webSocketServerMethod.isServer()) {
				so.setCode("e");
				so.setMsg("该服务不允许被同步");
				webSocketServerMethod.sendMessage(cip, JSONUtil.toJson(so));
				return;
			}
			
			// The client sends a JSON list of maps with "text" and "updateVersion" keys, in the
			// same shape as the server's own interface list.
			List clist=JSONUtil.fromJson(message, List.class);
			List slist=webSocketServerMethod.deployDataAccess.findAllInterfaceList();
			int ssize=slist.size();
			int csize=clist.size();
			boolean cflag=false;
			// A size difference means an update at once. Otherwise each server entry must find a
			// client entry with the same text and an equal, non-null updateVersion, and the first
			// server entry without such a match sets cflag. For example, server [A v2, B v1]
			// against client [A v2, B v0]: B finds no match, so the config is pushed.
			if(ssize==csize) {
				for(int i=0;i<ssize;i++) {
					Map smap=(Map)slist.get(i);
					String sname=(String)smap.get("text");
					String sUpdateVersion=(String)smap.get("updateVersion");
					boolean flag=true;
					for(int j=0;j<csize;j++) {
						Map cmap=(Map)clist.get(j);
						String cname=(String)cmap.get("text");
						String cUpdateVersion=(String)cmap.get("updateVersion");
						// A client entry whose updateVersion is null never counts as a match.
						if(cUpdateVersion!=null&&cname.equals(sname)&&cUpdateVersion.equals(sUpdateVersion)) {
							flag=false;
							break;
						}
					}
					if(flag) {
						cflag=true;
						break;
					}
				}
			}else {
				cflag=true;
			}
			if(cflag) {
				so.setCode("s");
				// Code "s" carries the content that readSyncFile builds from
				// <workDir>/dee_Config/deployConfig.
				so.setConfigFile(webSocketServerMethod.readSyncFile(new File(DeeDeployWork.getInstance().getWorkDir()+"/dee_Config/deployConfig")));
				map.put("updatemessage", "成功推送配置文件给执行端["+cip+"]!");
			}else {
				// Code "n" means no update is needed, and no configuration is sent.
				so.setCode("n");
				map.put("updatemessage", "执行端["+cip+"]和服务端一致，不需要更新!");
			}
			// The reply is routed by IP through the session pool, so it goes to the session most
			// recently registered for that IP.
			webSocketServerMethod.sendMessage(cip, JSONUtil.toJson(so));
			map.put("ip", cip);
			webSocketServerMethod.writeToLog("server",map);
		}catch(Exception e) {
			logger.error("websocket服务端接收数据处理失败了",e);
		}

	}

	/**
	 * 发生错误时调用
	 */
	@OnError
	public void onError(Session session, Throwable throwable) throws Exception {
		logger.error("同步websocket服务发生错误了，执行端为["+webSocketServerMethod.getIp(session)+"]",throwable);
		Map map = new HashMap(); 
		map.put("updatemessage", "执行端["+webSocketServerMethod.getIp(session)+"]出现错误!["+throwable.getMessage()+"]");
		map.put("ip", webSocketServerMethod.getIp(session));
		webSocketServerMethod.writeToLog("server",map);
	}
	
	/**
	 * Returns null for a null session, and also when any field in the chain is missing; the
	 * callers in this class call getAddress on the result without checking it.
	 */
	public InetSocketAddress getRemoteAddress(Session session) {
		if (session == null) {
			return null;
		}
		RemoteEndpoint.Async async = session.getAsyncRemote();
		InetSocketAddress addr = (InetSocketAddress) getFieldInstance(async, "base#socketWrapper#socket#sc#remoteAddress");
		return addr;
	}

	/**
	 * Each "#"-separated name is read from the object that the previous step returned, and the
	 * walk stops at the first null.
	 */
	private Object getFieldInstance(Object obj, String fieldPath) {
		String[] fields = fieldPath.split("#");
		for (String field : fields) {
			obj = getField(obj, obj.getClass(), field);
			if (obj == null) {
				return null;
			}
		}

		return obj;
	}

	/**
	 * Starts at the object's runtime class and climbs through its superclasses, stopping before
	 * Object. Any exception, such as a missing field, moves the search on to the superclass, and
	 * null is returned when no class declares the field.
	 */
	private Object getField(Object obj, Class<?> clazz, String fieldName) {
		for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
			try {
				Field field;
				field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(obj);
			} catch (Exception e) {
			}
		}

		return null;
	}


}
