/*
 * Sends a POST over HttpURLConnection and returns the reply body as text. The body is
 * sendContent's string form, encoded with encoding and labelled text/plain with that charset. The
 * reply is read whole into memory and decoded with the charset its Content-Type names, or with
 * encoding when it names none. The connection is disconnected even when writing or reading throws.
 */
package com.vellelia.dee.yigo.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以POST方式请求接口
 */
public class BokeDeeHttpRequest {

	/**
	 * @param sURL 请求的完整地址
	 * @param sendContent 请求的内容，按encoding编码后作为请求主体
	 * @param encoding 请求的编码格式；返回内容按应答声明的字符集解码，未声明时按encoding
	 * @param connectTimeOut 连接超时时长(毫秒)
	 * @param readTimeOut 读取超时时长(毫秒)
	 * @return 返回的内容
	 */
	public String httpPostRequest(String sURL, Object sendContent, String encoding, int connectTimeOut, int readTimeOut) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(sURL).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(connectTimeOut);
			connection.setReadTimeout(readTimeOut);
			connection.setRequestProperty("Content-Type", "text/plain;charset=" + encoding);
			try (OutputStream os = connection.getOutputStream()) {
				// A null sendContent sends an empty body rather than the text "null".
				os.write((sendContent == null ? "" : String.valueOf(sendContent)).getBytes(encoding));
			}
			String charset = encoding;
			String contentType = connection.getContentType();
			// Only the search is lower-cased, so the index still fits the original header:
			// "text/xml; Charset=GBK" gives "GBK", taken 8 characters past "charset=" and cut at
			// any following semicolon.
			int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
			if (i != -1) {
				charset = contentType.substring(i + 8).split(";")[0].trim();
			}
			// 读取返回内容
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (InputStream is = connection.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) != -1;) {
					baos.write(buf, 0, n);
				}
			}
			return new String(baos.toByteArray(), charset);
		} finally {
			connection.disconnect();
		}
	}
}
