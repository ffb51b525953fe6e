/*
 * Serves the single userAndRoleController.do endpoint, which branches on the actionType request
 * parameter to log in, log out, check the license, or build the current user's menu tree. Login
 * and license checks both pass the interface count and the per-interface service sizes from the
 * deploy data access into the account or license logic. Login and logout go through the shared
 * TokenManager instance: login stores the account under a new token, and logout and userinfo look
 * it up by the "token" request header. Userinfo filters a menu tree read from the classpath by the
 * account's permissions, then may hide the config-sync entry, depending on system properties or
 * environment variables.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.account.Account;
import com.vellelia.dee.web.account.LoginManager;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserAndRoleController{
	protected Log logger = LogFactory.getLog(getClass());
	
	/**
	 * One LoginManager instance is created per controller and shared by every login request.
	 */
	private LoginManager lm = new LoginManager();
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	@RequestMapping(path = "userAndRoleController.do", produces = "text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		//actionType: login=登陆,userinfo=获取当前用户信息,logout=注销,licInfoVerify=授权验证
		String actionType = request.getParameter("actionType");
		// Each branch returns its own JSON or plain-text body; an unrecognised or missing
		// actionType falls through to the null return at the end.
		if ("login".equals(actionType)) {
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			
			Map responseData = new HashMap();
			try {
				// The interface count and the service sizes per interface are handed to the login
				// as the current deployment size.
				List interfaces = deployDataAccess.findAllInterfaceList();
				Account ac = lm.login(username, password,request,interfaces.size(),deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
				if (ac != null) {
					// The token string returned here is the key that later logout and userinfo
					// requests must send back in the "token" header.
					String tokenStr = TokenManager.getInstance().add(ac);
					responseData.put("code", "s");
					responseData.put("msg", "登陆成功");
					responseData.put("token", tokenStr);
				} else {
					responseData.put("code", "e");
					responseData.put("msg", "用户名/密码错误");
				}
				
			} catch (Throwable e) {
				logger.error("登陆出错了：[" + e.getMessage() + "]");
				responseData.put("code", "e");
				responseData.put("msg", "登陆失败[" + e.getMessage() + "]");
			}

			return JSONUtil.toJson(responseData);
		} 
		
		if ("logout".equals(actionType)) {
			String token = request.getHeader("token");
			// The outcome of deleting the token decides between the success and failure codes.
			boolean rs = TokenManager.getInstance().del(token);
			Map responseData = new HashMap();
			if (rs) {
				responseData.put("code", "s");
				responseData.put("msg", "登出成功");
			} else {
				responseData.put("code", "e");
				responseData.put("msg", "登出失败");
			}

			return JSONUtil.toJson(responseData);
		}  
		if ("licInfoVerify".equals(actionType)) {
			// LICENSE验证
			List interfaces = deployDataAccess.findAllInterfaceList();
			return LicInfoVerify.verify(request,interfaces.size(),deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		} 
		
		if ("userinfo".equals(actionType)) {// 获取当前用户信息
			Account account = TokenManager.getInstance().get(request.getHeader("token"));

			Map<String,List> permission=account.getPermission();
			//json字符串转map map中也包含数组，请注意
			Map<String,Map> map=(Map) JSONUtil.fromJsonToMap(FileReadUtil.readFileWithCl("coreConfig/fixConfig/VueTreeMenu.json"));
			List functionOrder=new ArrayList();//为了实现顺序取出，所以采用这种手段

			// The top-level menu keys are copied into a list in the map's iteration order, so the
			// admin branch can add them in that order.
			Set<String> fns=map.keySet();
			for(String fn:fns) {
				functionOrder.add(fn);

			}
			
			Map rsMap=new HashMap();
			List roleList=new ArrayList();
			if(!account.isAdmin()) {

				//过滤菜单,此处最好优化
				Set<String> keys=permission.keySet();
				// For non-admins, only menu groups named in the permission map are kept, in the
				// permission map's key order, and keys that have no menu entry are skipped.
				for(String key:keys) {
					Map tree=map.get(key);
					if(tree==null) {
						continue;
					}
					// The interface_config group is added whole, without filtering its children.
					if("interface_config".equals(key)) {
						roleList.add(tree);
						continue;
					}

					List<Map> children=(List)tree.get("children");
					List<Map> permissionItem=permission.get(key);
					int csize=children.size();
					int psize=permissionItem.size();
					List newChildren=new ArrayList();
					// A child is kept when its actionType is a key in any permission item; for
					// example, children [a, b, c] with items [{a:..}, {c:..}] leave [a, c].
					for(int i=0;i<csize;i++) {
						for(int j=0;j<psize;j++) {
							if(permissionItem.get(j).containsKey(children.get(i).get("actionType"))) {
								newChildren.add(children.get(i));
								break;
							}
						}
					}

					tree.put("children", newChildren);
					roleList.add(tree);

				}
			}else {
				for(int i=0;i<functionOrder.size();i++) {
					roleList.add(map.get(functionOrder.get(i)));
				}
			}
			isShowSync(roleList);
			rsMap.put("name",account.getName());
			rsMap.put("roles", roleList);

			return JSONUtil.toJson(rsMap);
		}
		return null;
	}

	/**
	 * Removes the first child whose actionType is configFileSync from the first group named
	 * "Others", but only when neither sync flag is set; the method returns after that first group
	 * whether or not a match was found.
	 */
	private void isShowSync(List roleList) {
		if(!isSetSyncType()) {
			int size=roleList.size();
			for(int i=0;i<size;i++) {
				Map map=(Map)roleList.get(i);
				if("Others".equals(map.get("name"))){
					List clist=(List)map.get("children");
					int csize=clist.size();
					for(int j=0;j<csize;j++) {
						Map cmap=(Map)clist.get(j);
						if("configFileSync".equals(cmap.get("actionType"))) {
							clist.remove(j);
							return;
						}
					}
					return;
				}
			
			}
		}
	}

	/**
	 * Returns true when either RUNNING_CLIENT or CONFIG_SERVER is "true", ignoring case.
	 */
	private boolean isSetSyncType() {
		String runningClient=getProperty("RUNNING_CLIENT");
		String configServer=getProperty("CONFIG_SERVER");
		if(runningClient!=null&&"true".equalsIgnoreCase(runningClient)) {
			return true;
		}
		if(configServer!=null&&"true".equalsIgnoreCase(configServer)) {
			return true;
		}
		return false;
	}
	
	/**
	 * A JVM system property takes precedence over an environment variable with the same name; when
	 * neither is set, the result is null.
	 */
	private String getProperty(String pname) {
		if(System.getProperty(pname)!=null) {
			return System.getProperty(pname);
		}
		if(System.getenv(pname)!=null) {
			return System.getenv(pname);
		}
		return null;
	}



}
