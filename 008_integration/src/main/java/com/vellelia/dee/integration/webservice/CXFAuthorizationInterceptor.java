/*
 * A CXF interceptor, run in the PRE_INVOKE phase, that checks each incoming call against the
 * "webServiceMappingConfig" list in the cache config. It treats the first request parameter as the
 * action and finds the first mapping whose "key" equals it. When that mapping's "isauth" equals
 * Integer 1, the request's HTTP authorization username and password must equal the mapping's own.
 * An unknown action or failed check throws, so the call is stopped before the service method runs.
 */
package com.vellelia.dee.integration.webservice;

import com.vellelia.dee.web.data.access.IDeployDataAccess;

import java.util.List;
import java.util.Map;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * @Description: 拦截webservice请求
 */
@Component
public class CXFAuthorizationInterceptor extends AbstractPhaseInterceptor<Message> {

    @Autowired
    private IDeployDataAccess deployDataAccess;

    public CXFAuthorizationInterceptor() {
        // PRE_INVOKE comes after the request has been unmarshalled, which is why the parameter
        // list can be read as message content.
        super(Phase.PRE_INVOKE);
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        Map cacheCpnfig = deployDataAccess.getCacheConfig();
        List webActionMappingList = (List) cacheCpnfig.get("webServiceMappingConfig");
        // Assert.notNull throws IllegalArgumentException while the mapping list is not yet cached.
        Assert.notNull(webActionMappingList, "系统初始化尚未完成");

        List clist = message.getContent(List.class);
        // Exactly two parameters are expected, in the order of WS.deeService: action first, then
        // data.
        if (clist == null || clist.size() != 2) {
            throw new RuntimeException("获取请求参数失败");
        }

        //获取请求的action检验是否存在并且是否需要授权
        boolean flag = true;
        for (Object o : webActionMappingList) {
            Map m = (Map) o;
            if (clist.get(0).equals(m.get("key"))) {
                flag = false;
                // The comparison is with Integer 1, so a String "1" in the config means no
                // authorization is required.
                if (m.get("isauth").equals(1)) {
                    //说明需要授权
                    String username = null;
                    String password = null;
                    AuthorizationPolicy ap = (AuthorizationPolicy) message.get(AuthorizationPolicy.class);
                    Assert.notNull(ap, "没有传 Authorization 认证信息");
                    username = ap.getUserName();
                    password = ap.getPassword();
                    Assert.notNull(username, "认证信息的用户名不能为空");
                    Assert.notNull(password, "认证信息的密码不能为空");

                    if (!(username.equals(m.get("username")) && password.equals(m.get("password")))) {
                        throw new RuntimeException("401 Unauthorized");
                    }
                }
                // Only the first mapping with a matching key is checked.
                break;
            }
        }

        if (flag) {
            throw new RuntimeException("不存在的action[" + clist.get(0) + "]");
        }
    }

}
