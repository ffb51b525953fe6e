/*
 * Holds what LoginManager found for one operator. TokenManager maps a token to it and overwrites
 * loginTimes on registration and on every refresh, so loginTimes is the last access, not the first
 * login.
 */
package com.vellelia.dee.web.account;

import java.util.List;
import java.util.Map;

/**
 * 登录用户信息：登录名、密码、显示名、角色、菜单权限及最近一次访问时间
 */
@SuppressWarnings("rawtypes")
public class Account {
	private String username;
	private String password;
	private String name;
	private List roles;
	private boolean admin;
	// 菜单权限 {菜单分组key:[{功能actionType:[操作...]}]}
	private Map<String, List> permission;
	/**
	 * Milliseconds from System.currentTimeMillis. The constructor seeds it, so it is never zero
	 * even before TokenManager registers the account.
	 */
	private long loginTimes;

	public Account(String username, String password, String name, List roles, boolean admin,
			Map<String, List> permission) {
		this.username = username;
		this.password = password;
		this.name = name;
		this.roles = roles;
		this.admin = admin;
		this.permission = permission;
		this.loginTimes = System.currentTimeMillis();
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getName() {
		return name;
	}

	public List getRoles() {
		return roles;
	}

	public boolean isAdmin() {
		return admin;
	}

	public Map<String, List> getPermission() {
		return permission;
	}

	public long getLoginTimes() {
		return loginTimes;
	}

	public void setLoginTimes(long loginTimes) {
		this.loginTimes = loginTimes;
	}
}
