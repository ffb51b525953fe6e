package com.vellelia.dee.web.util;

import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Reads a form's metadata (its tables and fields) from the ERP server: a POST to
 * &lt;url&gt;/servlet with service=DEEFormInfo and formKey, answered as the server answers DEE's bill
 * posts (HttpSendRequestToYigoTransformer): {success, data, error:{error_code, error_info}}. The
 * url may name global settings (${name}).
 */
@SuppressWarnings("rawtypes")
public class YigoServlet {

	public static Map getYigoConfig(String url, String key, IDeployDataAccess deployDataAccess) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(deployDataAccess.getGlobalSourceValue(url) + "/servlet")
				.openConnection();
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		try (OutputStream os = connection.getOutputStream()) {
			os.write(("service=DEEFormInfo&formKey=" + URLEncoder.encode(key, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		String reply;
		try (InputStream is = connection.getInputStream()) {
			reply = IOUtils.toString(is, StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
		Map rm = JSONUtil.fromJsonToMap(reply);
		if (rm.get("success") != null && !Boolean.valueOf(rm.get("success").toString())) {
			Map em = (Map) rm.get("error");
			throw new RuntimeException("调用Yigo出现异常：[error_code:" + em.get("error_code") + ";error_info:"
					+ em.get("error_info") + "]");
		}
		return (Map) rm.get("data");
	}
}
