/*
 * Checks the licence first, then matches the login name against each operator record from the
 * deploy data. A record with that login name decides the outcome, so a wrong password returns null
 * without falling back to the built-in admin. The built-in admin is accepted only when no record
 * has that login name, and only when the system property is set, non-empty and equal to the given
 * password.
 */
package com.vellelia.dee.web.account;

import com.vellelia.dee.web.data.PermissionDataProcess;
import com.vellelia.dee.web.data.access.FileDeployDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 登录校验：先验证授权，再核对 userinfo/operator.json 中的操作员；内置管理员 bokedee
 * 未存入 operator.json 时，其密码取自配置项 bokedee_admin_password（application.properties）
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LoginManager {
	public static final String ADMIN = "bokedee";
	public static final String ADMIN_PASSWORD_PROPERTY = "bokedee_admin_password";

	private final PermissionDataProcess permissionDataProcess = new PermissionDataProcess();

	/**
	 * 授权验证未通过时抛出其提示信息；用户名或密码错误时返回null
	 */
	public Account login(String username, String password, HttpServletRequest request, int interfaces, int services) {
		String licMsg = LicInfoVerify.verify(request, interfaces, services);
		if (!"success".equals(licMsg)) {
			throw new RuntimeException(licMsg);
		}
		return findAccount(username, password, new FileDeployDataAccess());
	}

	public Account findAccount(String username, String password, IDeployDataAccess deployDataAccess) {
		if (username == null || password == null) {
			return null;
		}
		for (Object o : deployDataAccess.findOperatorMap().values()) {
			Map operator = (Map) o;
			if (username.equals(operator.get("loginname"))) {
				if (!password.equals(operator.get("password"))) {
					return null;
				}
				List roles = operator.get("roles") == null ? new ArrayList() : (List) operator.get("roles");
				// isAdmin may be stored as a Boolean or as text. String.valueOf followed by
				// parseBoolean accepts either, and a missing value becomes "null", which parses as
				// false.
				boolean admin = Boolean.parseBoolean(String.valueOf(operator.get("isAdmin")));
				// Admins get an empty permission map, while everyone else gets the merged
				// permission trees of their roles.
				return new Account(username, password, (String) operator.get("username"), roles, admin,
						admin ? new HashMap() : findPermission(roles, deployDataAccess.findRoleMap()));
			}
		}
		String adminPassword = System.getProperty(ADMIN_PASSWORD_PROPERTY);
		if (ADMIN.equals(username) && adminPassword != null && !"".equals(adminPassword)
				&& adminPassword.equals(password)) {
			return new Account(ADMIN, password, "系统管理员", new ArrayList(), true, new HashMap());
		}
		return null;
	}

	/**
	 * 合并各角色的权限树，转为 {菜单分组key:[{功能actionType:[操作...]}]}
	 */
	private Map<String, List> findPermission(List roles, Map roleMap) {
		List<List> trees = new ArrayList<List>();
		for (Object roleId : roles) {
			Map role = (Map) roleMap.get(roleId);
			// Role ids with no entry in roleMap, or whose permission is not a List, are skipped.
			// Each kept tree is copied through a JSON round trip before the trees are merged.
			if (role != null && role.get("permission") instanceof List) {
				trees.add(JSONUtil.fromJson(JSONUtil.toJson(role.get("permission")), List.class));
			}
		}
		return permissionDataProcess.convertTreeToPermission(permissionDataProcess.integratePermission(trees));
	}
}
