package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.web.controller.util.HttpUtils;
import com.vellelia.dee.integration.web.controller.util.constant.HttpConstant;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.rmi.NotBoundException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The servlet action mappings the console saves (ServletActionMapping.json): /httpService with
 * the mapping's key in "action" runs the mapped flow as HttpInboundController does, after the
 * mapping's method, IP lists, Basic account and permission are checked and, with isdecode, the
 * DES-encrypted requestBody is decrypted (key "deskey" sent with the call or the mapping's
 * "common_deskey" when "usecommonkey" is set; with iscrypto "RSA" the sent deskey is itself
 * RSA-encrypted and opened with the mapping's rsaprivatekey or common_rsaprivatekey).
 */
@Controller
public class HttpServiceController {

	@Autowired
	private IDeployDataAccess deployDataAccess;

	@RequestMapping(path = "httpService")
	public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<Map> mappings = (List<Map>) deployDataAccess.getCacheConfig().get("servletMappingConfig");
		if (mappings == null) {
			response.sendError(503, "系统初始化尚未完成");
			return;
		}
		Map paramMap = HttpUtils.parseResquet(request);
		Object action = paramMap.get(HttpConstant.ACTION);
		Map m = null;
		for (Map item : mappings) {
			if (item.get("key") != null && item.get("key").equals(action)) {
				m = item;
			}
		}
		if (m == null) {
			response.sendError(404, "无效的action[" + action + "]");
			return;
		}
		String method = (String) m.get("method");
		if (method != null && !"".equals(method) && !method.equalsIgnoreCase(request.getMethod())) {
			response.sendError(405);
			return;
		}
		if (on(m.get("ischeckip")) && !ipAllowed(m, request.getRemoteAddr())) {
			response.sendError(403, "IP[" + request.getRemoteAddr() + "]");
			return;
		}
		if (on(m.get("isauth")) && !basic(m, request.getHeader("Authorization"))) {
			response.setHeader("WWW-Authenticate", "Basic");
			response.sendError(401);
			return;
		}
		if (on(m.get("isAuthorization")) && !allowed(action)) {
			response.sendError(403, "action[" + action + "]");
			return;
		}
		if (on(m.get(HttpConstant.IS_DECODE))) {
			// a File body is the client's file, its bytes DES-encrypted and Base64-written into <file>.temp
			Object sent = paramMap.get(HttpConstant.REQUESTBODY);
			File file = sent instanceof File ? (File) sent : null;
			byte[] body = decrypt(m, file != null ? FileUtils.readFileToString(file, "ISO-8859-1") : (String) sent,
					(String) paramMap.get(HttpConstant.CRYPTO_DES_KEY));
			if (body == null) {
				response.sendError(400, "requestBody");
				return;
			}
			if (file != null) {
				file = new File(file.getParentFile(), file.getName().replaceFirst("\\.temp$", ""));
				FileUtils.writeByteArrayToFile(file, body);
			}
			paramMap.put(HttpConstant.REQUESTBODY, file != null ? file : new String(body, "UTF-8"));
		}
		Object payload = on(m.get("isString")) ? String.valueOf(paramMap.get(HttpConstant.REQUESTBODY)) : paramMap;

		String rmi_port = System.getProperty("rmi_port");
		if (rmi_port == null || "".equals(rmi_port)) {
			throw new RuntimeException("rmi_port is required!");
		}
		RmiOutboundGateway gateway = new RmiOutboundGateway("rmi://localhost:" + rmi_port + "/"
				+ "com.vellelia.dee.integration.rmiGateway." + m.get("requestChannel"));
		MessageBuilder mb = MessageBuilder.withPayload(payload);
		for (Enumeration<String> es = request.getHeaderNames(); es.hasMoreElements();) {
			String hk = es.nextElement();
			mb.setHeader(hk, request.getHeader(hk));
		}
		Message rs;
		try {
			rs = (Message) gateway.handleRequestMessage(mb.build());
		} catch (Throwable e) {
			Throwable root = e;
			while (root.getCause() != null) {
				root = root.getCause();
			}
			if (root instanceof NotBoundException || root instanceof ConnectException) {
				throw new RuntimeException("action[" + action + "]服务没启动!");
			}
			throw new RuntimeException(e);
		}
		Object hrh = rs == null ? null : rs.getHeaders().get("Http_Response_Header");
		if (hrh instanceof Map) {
			for (Object rk : ((Map) hrh).keySet()) {
				response.setHeader((String) rk, (String) ((Map) hrh).get(rk));
			}
		}
		String contentType = (String) m.get("contentType");
		if (contentType != null && !"".equals(contentType)) {
			response.setContentType(contentType);
		} else if (response.getContentType() == null) {
			response.setContentType("text/plain;charset=UTF-8");
		}
		try (OutputStream os = response.getOutputStream()) {
			IOUtils.write((rs == null ? "" : String.valueOf(rs.getPayload())).getBytes("UTF-8"), os);
		}
	}

	/** 1, "1", true or "true" */
	private static boolean on(Object flag) {
		return flag != null && ("1".equals(String.valueOf(flag)) || "true".equalsIgnoreCase(String.valueOf(flag)));
	}

	/** blackIP and whiteIP: JSON arrays of addresses; an empty white list lets every other address in */
	private static boolean ipAllowed(Map m, String ip) {
		Collection black = list(m.get("blackIP"));
		Collection white = list(m.get("whiteIP"));
		return !black.contains(ip) && (white.isEmpty() || white.contains(ip));
	}

	private static Collection list(Object ips) {
		if (ips instanceof Collection) {
			return (Collection) ips;
		}
		return ips == null || "".equals(ips) ? List.of() : JSONUtil.fromJson((String) ips, List.class);
	}

	private static boolean basic(Map m, String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim())).split(":", 2);
		return up.length == 2 && up[0].equals(m.get("username")) && up[1].equals(m.get("password"));
	}

	/** the console's permission settings: [{key, allow}] */
	private boolean allowed(Object action) {
		List<Map> permissions = (List<Map>) deployDataAccess.getCacheConfig().get("permissionSettingsConfig");
		if (permissions != null) {
			for (Map p : permissions) {
				if (action.equals(p.get("key"))) {
					return on(p.get("allow"));
				}
			}
		}
		return false;
	}

	/** the plain requestBody's bytes, or null when it can't be decrypted */
	private static byte[] decrypt(Map m, String body, String sentKey) {
		boolean common = on(m.get(HttpConstant.USE_COMMON_KEY));
		String desKey = common ? (String) m.get(HttpConstant.COMMON_CRYPTO_DES_KEY) : sentKey;
		if (HttpConstant.CRYPTO_TYPE_RSA.equals(m.get(HttpConstant.IS_CRYPTO))) {
			String privateKey = (String) m.get(common ? HttpConstant.COMMON_CRYPTO_RSA_PRIVATE_KEY : HttpConstant.CRYPTO_RSA_PRIVATE_KEY);
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
						.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey))));
				desKey = Base64.getEncoder().encodeToString(cipher.doFinal(Base64.getMimeDecoder().decode(sentKey)));
			} catch (Exception e) {
				return null;
			}
		}
		try {
			Cipher des = Cipher.getInstance("DES");
			des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(desKey), "DES"));
			return des.doFinal(Base64.getMimeDecoder().decode(body));
		} catch (Exception e) {
			return null;
		}
	}
}
