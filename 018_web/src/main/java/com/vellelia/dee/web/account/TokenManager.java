/*
 * Keeps one process-wide ConcurrentHashMap from random tokens to accounts, so login threads and
 * request filters can share it without locking. add stamps the account's access time and
 * updateTimes restamps it. Tokens leave the map only through del.
 */
package com.vellelia.dee.web.account;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 登录令牌管理：令牌 -> 登录用户；HttpFilter 与 UserTokenCheck 按 Account.getLoginTimes() 判断30分钟超时
 */
public class TokenManager {
	private static final TokenManager instance = new TokenManager();

	private final Map<String, Account> tokenMap = new ConcurrentHashMap<String, Account>();

	private TokenManager() {
	}

	public static TokenManager getInstance() {
		return instance;
	}

	/**
	 * 登记用户，返回新令牌
	 */
	public String add(Account account) {
		// A random UUID with its hyphens removed, leaving 32 hex characters.
		String token = UUID.randomUUID().toString().replace("-", "");
		account.setLoginTimes(System.currentTimeMillis());
		tokenMap.put(token, account);
		return token;
	}

	public Account get(String token) {
		return token == null ? null : tokenMap.get(token);
	}

	/**
	 * 注销令牌，令牌不存在时返回false
	 */
	public boolean del(String token) {
		// remove returns the old value, so null means the token was not registered.
		return token != null && tokenMap.remove(token) != null;
	}

	/**
	 * 刷新令牌的最近访问时间
	 */
	public void updateTimes(String token) {
		Account account = get(token);
		if (account != null) {
			account.setLoginTimes(System.currentTimeMillis());
		}
	}

	public Map<String, Account> getTokenMap() {
		return tokenMap;
	}
}
