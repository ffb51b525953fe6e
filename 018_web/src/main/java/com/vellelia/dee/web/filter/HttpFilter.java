/*
 * Servlet filter on every *.do request that lets a request through when the session holds a user,
 * and otherwise checks a header token before passing it on. An actionType of sessionTimeOut with
 * no session user gets a JSON timeout flag. Other requests without a session user, outside the
 * status-monitor and stop paths and not in the exempt action list, need a token that TokenManager
 * maps to an account whose stored login time is under 30 minutes old. Each failure writes a JSON
 * error and ends the chain.
 */
package com.vellelia.dee.web.filter;

import com.vellelia.dee.web.account.Account;
import com.vellelia.dee.web.account.TokenManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@WebFilter(filterName = "httpFilter", urlPatterns = { "*.do" })
public class HttpFilter implements Filter {
	private FilterConfig _config;
	private final String ACTIONTYPE = "actionType";
	private Log log = LogFactory.getLog(HttpFilter.class);

	public HttpFilter() {
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		_config = config;
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		log.debug("start to do the filter");
		// getSession() creates a session when none exists, so session is never null here; a new
		// session simply has no userInfo.
		HttpSession session = ((HttpServletRequest) servletRequest).getSession();
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String actionType = request.getParameter(ACTIONTYPE);

		Object obj = session.getAttribute("userInfo");
		if ("sessionTimeOut".equals(actionType)) {
			if (!isRequestFor(request, "serviceStatusMonitorController.do") && obj == null) {
				PrintWriter writer = response.getWriter();
				writer.print("{sessionTimeOut:true}");
			} else {
				chain.doFilter(servletRequest, servletResponse);
			}
		} else if (!isRequestFor(request, "serviceStatusMonitorController.do")
				&& !isRequestFor(request, "DeeStop.do") && obj == null && checkActionType(actionType)){
			// 登录认证
			response.setCharacterEncoding("utf-8");
			String token = request.getHeader("token");
			if (null == token || "".equals(token)) {
				response.getWriter().print("{\"code\":\"e\",\"msg\":\"非法请求!\"}");
				return;
			}
			Account account = TokenManager.getInstance().get(token);
			if (null == account) {
				response.getWriter().print("{\"code\":\"e\",\"msg\":\"登陆超时!\"}");
				return;
			}
			// 30 * 60 * 1000 = 1,800,000 ms, thirty minutes after the account's stored time; an
			// expired token is deleted before the error is written.
			if ((System.currentTimeMillis() - account.getLoginTimes()) > 30 * 60 * 1000) {// 此时过期
				TokenManager.getInstance().del(token);
				response.getWriter().print("{\"code\":\"e\",\"msg\":\"登陆超时!\"}");
				return;
			}
			TokenManager.getInstance().updateTimes(token);
			// 放行
			chain.doFilter(servletRequest, servletResponse);
			
		}else {
			chain.doFilter(servletRequest, servletResponse);
		}
		log.debug("end to close the session");
	}

	private boolean isRequestFor(HttpServletRequest request, String name) {
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		// The servlet path and path info are joined, e.g. "/x" + "/DeeStop.do" gives
		// "/x/DeeStop.do", which ends with "/DeeStop.do" and matches. "/myDeeStop.do" does not
		// match, because the name must follow a slash.
		String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
		return path.equals(name) || path.endsWith("/" + name);
	}

	// Returns false for actions exempt from the token check. A null actionType matches no entry,
	// so it returns true and the request needs a token.
	private boolean checkActionType(String actionType) {
		String[] exAT = {"findLeftTreeStore","findServicesByInterfaceId","findTransformer","getSmooksXml","dispatchInterface","isRightCron","getRecordByID","findSystemInfo","reloadLic","login","licInfoVerify"};
		for (String s : exAT) {
			if (s.equals(actionType)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void destroy() {
	}

	public FilterConfig get_config() {
		return _config;
	}

	public void set_config(FilterConfig _config) {
		this._config = _config;
	}

}
