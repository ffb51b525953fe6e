/*
 * A CXF interceptor, run in the PRE_INVOKE phase, that checks the HTTP authorization credentials
 * of every request against one username and password fixed at construction, whatever action is
 * called. Missing credentials raise IllegalArgumentException through Assert, and a mismatch throws
 * a RuntimeException carrying the message "401 Unauthorized".
 */
package com.vellelia.dee.integration.webservice;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.springframework.util.Assert;

public class WSIAuthorizationInterceptor extends AbstractPhaseInterceptor<Message> {

	private String username;
	private String password;

	public WSIAuthorizationInterceptor(String username, String password) {
		super(Phase.PRE_INVOKE);
		this.username = username;
		this.password = password;
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		AuthorizationPolicy ap = message.get(AuthorizationPolicy.class);
		Assert.notNull(ap, "没有传 Authorization 认证信息");
		// These locals shadow the fields: the request's values are held here, and the configured
		// values are read through this.
		String username = ap.getUserName();
		String password = ap.getPassword();
		Assert.notNull(username, "认证信息的用户名不能为空");
		Assert.notNull(password, "认证信息的密码不能为空");

		// The request values are known to be non-null, so a null configured value never matches.
		if (username.equals(this.username) && password.equals(this.password)) {
			return;
		} else {
			throw new RuntimeException("401 Unauthorized");
		}
	}

}
