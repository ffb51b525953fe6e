/*
 * Serves one servlet endpoint that manages operators (login accounts) and roles with their
 * permission lists, choosing the operation from the actionType request parameter. Every request
 * first runs a license check built from the interface count and their service sizes, and any
 * result other than "success" becomes the response body. Operators and roles are read and written
 * as id-keyed maps through the deploy data access layer. The core data access is used only to fill
 * a default permission set for a new role.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.account.Account;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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

/**
 * 权限控制类
 */
@RestController
public class InterfacePermissionManagerController {
	/**
	 * Created through getClass(), so a subclass logs under its own class name.
	 */
	protected transient Log logger = LogFactory.getLog(getClass());
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	@Autowired
	private ICoreDataAccess coreDataAccess;
	
	@RequestMapping(path = "interfacePermissionManagerController.do", produces = "text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request,HttpServletResponse response ) throws Exception {
	    
	    List interfaces = deployDataAccess.findAllInterfaceList();
	    // The license check gets the total interface count and the service sizes looked up for
	    // those same interfaces.
	    String licErrMsg = LicInfoVerify.verify(request,interfaces.size(),deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
        if (!"success".equals(licErrMsg)) {
            return licErrMsg;
        }
		
		String actionType = request.getParameter("actionType");
		// The token header is used only by findOperator, to find the logged-in account through
		// TokenManager.
		String token =request.getHeader("token");
		if("findOperator".equals( actionType)) {
			Map map = deployDataAccess.findOperatorMap();
			  TokenManager instance = TokenManager.getInstance();
			  Account account = instance.get(token);
			  Set<String> nameKeys = map.keySet();
			  List list =new ArrayList();
			  Set<String> loginName = new HashSet();
			  // Collects every stored login name so the code can tell whether the reserved
			  // built-in login has been persisted yet.
			  for(String key:nameKeys) {
  				  Map m = (Map) map.get(key);
  				loginName.add(m.get("loginname").toString());
			  }
			  // The reserved login is written to storage as an admin operator only when it is
			  // missing and the caller is logged in as it. A failed save is only logged, and the
			  // listing still goes on.
			  if(!loginName.contains("bokedee") && account.getUsername().equals("bokedee")) {
			      HashMap<String,Object> adminMap = new HashMap<String,Object>();
				  adminMap.put("loginname", account.getUsername());
				  adminMap.put("password", account.getPassword());
				  adminMap.put("username", "系统管理员");
				  adminMap.put("isAdmin", true);
				  adminMap.put("description", null);
				  adminMap.put("roles", account.getRoles());
				  try {
					deployDataAccess.saveOrUpdatePermission(adminMap, "operator");
				} catch (Exception e) {
					logger.error(e.getMessage(),e);
				}
			  }
			  // Reloads the operator map so that an admin record saved just above is included in
			  // the list.
			  map = deployDataAccess.findOperatorMap();
			  Set<String> keys = map.keySet();
			  for(String key:keys) {
				  Map m = (Map) map.get(key);
				  // The reserved account is left out of the list for every caller except itself.
				  if(m.get("loginname").equals("bokedee") && !account.getUsername().equals("bokedee")){
					  continue;
				  }
  				  // Each entry is copied before its password is removed, so the map from the data
  				  // layer is not altered and no password is returned.
  				  Map safe = new HashMap(m);
  				  safe.remove("password");
  				  list.add(safe);
			  }
			return JSONUtil.toJson(list);
		}else if("saveOrUpdateOperator".equals(actionType)) {
		    String message = "success";
			Map map = JSONUtil.fromJsonToMap(request.getParameter("operator"));
			// Blocks saving any operator under the reserved login name and returns a fixed error
			// message instead of saving.
			if("bokedee".equals(map.get("loginname"))) {
				message = "用户名不可以是bokedee";
			}else {
    			// 列表不返回密码：修改时未填密码则保留原密码
    			Map old = (Map) deployDataAccess.findOperatorMap().get(map.get("id"));
    			// For a new id, old is null, so a new operator with an empty password is saved
    			// exactly as sent.
    			if(old != null && (map.get("password") == null || "".equals(map.get("password")))) {
    				map.put("password", old.get("password"));
    			}
    			try {
        			deployDataAccess.saveOrUpdatePermission(map, "operator");
    			}catch (Exception e) {
    			    // On failure, the exception message is returned as the response body in place
    			    // of "success".
    			    message = e.getMessage();
                    logger.error(e.getMessage(),e);
                }
			}
			return  message;
		}else if("saveOrUpdateRole".equals( actionType)) {
		      String message = "success";
			  Map map = JSONUtil.fromJsonToMap(request.getParameter("role"));
			  if(map.get("permission") == null || "".equals(map.get("permission"))) {
			      String id = (String) map.get("id");
			      // Only a new role (empty id) with no permission receives every permission from
			      // the core map. An existing role sent with an empty permission is saved as sent.
			      if(id == null || "".equals(id)) {
			          // 给一个默认的权限
			          List result = new ArrayList();
			          Map permissionMap = coreDataAccess.allPermissionMap();
			          Set<String> keys = permissionMap.keySet();
			          for(String key:keys) {
			              result.add(permissionMap.get(key));
			          }
			          map.put("permission", result);
			      }
			  }
			  try {
			      deployDataAccess.saveOrUpdatePermission(map, "role");
			  }catch (Exception e) {
                  message = e.getMessage();
                  logger.error(e.getMessage(),e);
              }
			  return message;
		}else if("deletePermission".equals( actionType)) {
			String id = request.getParameter("id");
			String type  = request.getParameter("type");
			// Type picks whether an operator or a role is deleted. Success is returned unless the
			// call throws, and any exception propagates out of the handler.
			deployDataAccess.deletePermission(id,type);
			return "success";
		}else if("findRole".equals( actionType)) {
			Map<String,Map> allRole = deployDataAccess.findRoleMap();
			List list =new ArrayList();
			Set<String> keys = allRole.keySet();
			// The roles parameter is a JSON array of role keys, and the matching roles are
			// returned without reordering their permissions.
			if(request.getParameter("roles") != null) { //查找某个用户所在的Role是哪些
				 List roleList = JSONUtil.fromJson(request.getParameter("roles"),List.class);
				 for(String key:keys) {
					 Map item = allRole.get(key);
					 if(roleList.contains(key)) {//如果这个角色在用户的角色里
						 list.add(item);
					 }
				 }
			}else {
				for(String key:keys) {
					Map role = allRole.get(key);
					// Replaces the role's permission list with the fixed-order list from
					// sortPermission before it is serialized.
					role.put("permission", sortPermission((List)role.get("permission")));
					list.add(role);
				}
			}
			return JSONUtil.toJson(list);
		}else if("findPermission".equals( actionType)) {
			String id = request.getParameter("id");
			Map role = (Map) deployDataAccess.findRoleMap().get(id);
			// Returns only the permission list of the role whose key equals the id parameter.
			return JSONUtil.toJson(role.get("permission"));
		}else if("alterOperatorPassword".equals( actionType)) {
			String id = request.getParameter("id");
			// Whatever string the data layer returns for the password change is sent back
			// unchanged.
			return   deployDataAccess.alterOperatorPassword(id, request.getParameter("oldPassword"), request.getParameter("newPassword")) ;
		}
		logger.warn("没有actionType：" + actionType);
		// An unknown or missing actionType is logged, and the handler returns null.
		return null;
	}
	
/**
 * Builds an eight-slot list in a fixed order: common_config, interface_config, interfce_manage,
 * dataTemplate_config, exchange_center, log_manage, permission_config, other_config. Entries whose
 * key is not one of these are dropped, and a repeated key keeps its last entry. Input [log_manage,
 * common_config] yields [common_config, null, null, null, null, log_manage, null, null].
 */
private  List sortPermission(List<Map> permission) {
		LinkedList newPermission = new LinkedList();
		Map common_config = null;
		Map interface_config = null;
		Map interfce_manage = null;
		Map log_manage = null;
		Map permission_config = null;
		Map exchange_center = null;
		Map other_config = null;
		Map dataTemplate_config = null;
		for(int i=0;i < permission.size();i++) {
			if(permission.get(i).get("key").equals("common_config")) {
				common_config = permission.get(i);
			}else if(permission.get(i).get("key").equals("interface_config")) {
				interface_config = permission.get(i);
			}else if(permission.get(i).get("key").equals("interfce_manage")) {
				interfce_manage = permission.get(i);
			}else if(permission.get(i).get("key").equals("log_manage")) {
				log_manage = permission.get(i);
			}else if(permission.get(i).get("key").equals("permission_config")) {
				permission_config = permission.get(i);
			}else if(permission.get(i).get("key").equals("exchange_center")) {
				exchange_center = permission.get(i);
			}else if(permission.get(i).get("key").equals("other_config")) {
				other_config = permission.get(i);
			}else if(permission.get(i).get("key").equals("dataTemplate_config")) {
				dataTemplate_config = permission.get(i);
			}
		}
		newPermission.add(common_config);
		newPermission.add(interface_config);
		newPermission.add(interfce_manage);
		newPermission.add(dataTemplate_config);
		newPermission.add(exchange_center);
		newPermission.add(log_manage);
		newPermission.add(permission_config);
		newPermission.add(other_config);
		return newPermission;
	}
}
