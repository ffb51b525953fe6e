/*
 * Posts a request to an interface whose base address and timeouts come from the classpath file
 * interfaceURL.properties, and reduces the XML reply to "RETURNCODE|RETURNMSG". doCmd unpacks six
 * positional arguments and hands them to invokePost, which fills in default keys, loads the
 * properties through loadProperties, sends the body and extracts the two header fields.
 * extractRequestQuery is a separate helper that rebuilds a URL with its query values URL-encoded
 * via extractQueryValue.
 */
package com.vellelia.dee.yigo2.function;

import com.vellelia.dee.yigo.util.BokeDeeHttpRequest;
import com.vellelia.dee.yigo.util.XpathFindBusinessData;
import com.vellelia.yes.common.util.DebugUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 请求接口，POST请求
 * url，请求的地址
 * sendContent，请求的内容
 * propUrlKey：请求地址的配置文件key值
 * encoding：请求的参数编码格式
 * connectTimeOutKey，连接超时时长配置文件key值
 * readTimeOutKey，读取超时时长配置文件key值
 */
public class InvokePost implements IExtService {
    @Override
	public Object doCmd(DefaultContext context, ArrayList<Object> arrayList) throws Throwable {
        // The list must hold at least six entries in this order, or get throws before any request
        // is made.
        String url = TypeConvertor.toString(arrayList.get(0));
        Object sendContent = arrayList.get(1);
        String propUrlKey = TypeConvertor.toString(arrayList.get(2));
        String encoding = TypeConvertor.toString(arrayList.get(3));
        String connectTimeOutKey = TypeConvertor.toString(arrayList.get(4));
        String readTimeOutKey = TypeConvertor.toString(arrayList.get(5));
        return invokePost(url, sendContent, propUrlKey, encoding, connectTimeOutKey, readTimeOutKey);
    }

    public Object invokePost(String sURL, Object sendContent, String propUrlKey, String encoding, String connectTimeOutKey, String readTimeOutKey) throws Throwable {
        String currentMills = String.valueOf(System.currentTimeMillis());
        DebugUtil.debug(currentMills + "-" + "开始调用公式[" + this.getClass().getName()
                + "], 调用接口参数的相对url为[" + sURL + "]");
        // A null or empty argument falls back to a default, so callers can pass blanks for
        // everything except the relative URL and body.
        if (encoding==null||"".equalsIgnoreCase(encoding)) {
            encoding = "UTF-8";
        }
        if (propUrlKey==null||"".equals(propUrlKey)) {
            propUrlKey="BokeDee.url";
        }
        if (connectTimeOutKey == null || "".equals(connectTimeOutKey)) {
            connectTimeOutKey = "ConnectTimeOut";
        }
		if (readTimeOutKey == null || "".equals(readTimeOutKey)) {
			readTimeOutKey = "ReadTimeOut";
		}
		try {
			BokeDeeHttpRequest oBokeDee = new BokeDeeHttpRequest();
			XpathFindBusinessData oXpath = new XpathFindBusinessData();
			oXpath.setEncoding(encoding);
			String sRet = "";
			String sReturn = "";
			// Timeouts are in milliseconds and apply only when the matching property is absent.
			int connectTimeOut = 3000;
			int readTimeout = 30000;

			Properties oProps = loadProperties("interfaceURL.properties");// 获取读取文件的实例化对象
			if (oProps.getProperty(propUrlKey) != null) {
				sURL = oProps.getProperty(propUrlKey) + sURL;
			}
			if (oProps.getProperty(connectTimeOutKey) != null) {
				// A non-numeric value throws NumberFormatException here, which the catch below
				// turns into the wrapped interface error.
				connectTimeOut = Integer.parseInt(oProps.getProperty(connectTimeOutKey));
			}
			if (oProps.getProperty(readTimeOutKey) != null) {
				readTimeout = Integer.parseInt(oProps.getProperty(readTimeOutKey));
			}
			sRet = oBokeDee.httpPostRequest(sURL, sendContent, encoding, connectTimeOut, readTimeout);
            DebugUtil.debug(currentMills + "-" + "调用公式["+this.getClass().getName() + "], 调用接口参数的完整url为[" + sURL + "]");
            // Example: a reply with RETURNCODE 0 and RETURNMSG OK yields "0|OK".
            sReturn = oXpath.findBusinessData(sRet, "MESSAGE/HEADER/RETURNCODE") + "|" + oXpath.findBusinessData(sRet, "MESSAGE/HEADER/RETURNMSG");
            DebugUtil.debug(currentMills + "-" + "结束调用公式["+this.getClass().getName() + "], 调用接口的返回结果为[" + sReturn + "]");
            return sReturn;
		} catch (Throwable e) {
            DebugUtil.debug(currentMills + "-" + "调用公式["+this.getClass().getName() + "], 调用接口参数的完整url为["+sURL+"]出现异常");
            // Every failure, including property parsing and reply extraction, surfaces as a new
            // Throwable whose text is prefixed with the Chinese error label plus the original
            // message.
            throw new Throwable("调用接口异常:"+e.getMessage());
        }
    }

    private Properties loadProperties(String filename) throws Throwable {
        // System properties act as defaults, so a key missing from the file can still resolve from
        // a JVM system property.
        Properties props = new Properties(System.getProperties());
        InputStream in = this.getClass().getClassLoader().getResourceAsStream(filename);
        try {
            // If the resource is not on the classpath, in is null and load throws; the catch only
            // logs it, and the returned set then holds just the system defaults.
            props.load(in);
        } catch (Exception e) {// 输入流读取错误时仅记录日志
            DebugUtil.debug(filename + "文件访问错误[" + filename + "] \n" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // Unlike a read error, a failure while closing the stream is rethrown.
                throw new Throwable(filename + "文件访问错误[" + filename + "] \n" + e.getMessage());
            } // 关闭输入流
        }
        return props;
    }

    /**
     * 将URL中各查询参数的值进行URL编码后重新拼接
     * @param sUrl 带查询参数的URL
     * @return 参数值编码后的URL
     */
    public String extractRequestQuery(String sUrl) throws Exception {
        String requestQuery = null;
        String url = null;
        if (sUrl != null && sUrl.length() > 0 && sUrl.indexOf('?') != -1) {
            requestQuery = sUrl.substring(sUrl.indexOf('?') + 1).trim();
            // The prefix keeps the "?", so "h?" with an empty query returns "h?" unchanged.
            url = sUrl.substring(0, sUrl.indexOf('?') + 1);

            Map<String, String> map = extractQueryValue(requestQuery);
            //设置URL参数
            String appendUrl = "";
            //设置url中其余参数
            for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                String value = map.get(key);
                if (appendUrl.equals("")) {
                    appendUrl += key + "=" + value;
                } else {
                    appendUrl += "&" + key + "=" + value;
                }
            }
            return url + appendUrl;
        }
        throw new Exception("传入的Url路径[" + sUrl + "]不正确");
    }

    private Map<String, String> extractQueryValue(String requestQuery) {
        Map<String, String> payload = new HashMap<String, String>();
        if (requestQuery != null && requestQuery.length() > 0) {
            //参数设置
            String[] queryArray = requestQuery.split("&");
            //遍历参数
            for (int i = 0; i < queryArray.length; i++) {
                int indexEqual = queryArray[i].indexOf("=");
                // A pair without "=" is kept as a key with an empty value.
                String key = indexEqual < 0 ? queryArray[i] : queryArray[i].substring(0, indexEqual);
                String value = null;
                try {
                    // Only the value is encoded, split at the first "=", so "a=b=c" gives key a
                    // and value "b%3Dc"; keys pass through as written.
                    value = URLEncoder.encode(indexEqual < 0 ? "" : queryArray[i].substring(indexEqual + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                payload.put(key, value);
            }
            return payload;
        }
        return payload;
    }

}
