/*
 * Sends one request as a multipart/form-data POST over HttpURLConnection and returns the response
 * body as text. The constructor copies settings from the request's parameter map. sendRequest then
 * builds a boundary, opens the connection, optionally DES-encrypts the body and RSA-encrypts a
 * generated DES key, turns action, body, key and extra parameters into parts, writes them and
 * reads the reply. The fields boundary, newDESKey, requestBody and cryptoFile carry state between
 * these steps, and HttpRequest creates a new instance for each execute.
 */
package com.vellelia.dee.http;

import com.vellelia.dee.BDClient;
import com.vellelia.dee.BokeDeeRequest;
import com.vellelia.dee.util.CryptoUtil;
import com.vellelia.dee.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.Base64;

public class HttpClient implements BDClient {
	private String url;
	private String action;
	private Object requestBody;
	private String desKey;
	private String rsaPublicKey;
	private Map additionalParameters;

	private String username;
	private String password;

	private int readTimeout;
	private int connectTimeout;

	/**
	 * Generated once by createBoundary and used both in the Content-Type header and between the
	 * written parts.
	 */
	private byte[] boundary = null;
	/**
	 * Raw DES key from getDESKey, which cryptoDesKey replaces with its RSA-encrypted form;
	 * createParts sends it Base64-encoded as the deskey part, and it stays null when a desKey
	 * string was supplied.
	 */
	private byte[] newDESKey = null;

	private HttpURLConnection connection;

	/**
	 * Ciphertext file written next to a File request body; it is removed only when the JVM exits.
	 */
	private File cryptoFile;

	// as sun.misc.BASE64Encoder wrote: 76-char lines, and a line separator after a last full line
	private static String encode(byte[] b) {
		String sep = System.lineSeparator();
		String s = Base64.getMimeEncoder(76, sep.getBytes()).encodeToString(b);
		// MIME lines hold 76 characters, which is 57 input bytes, so a full last line gets a
		// trailing separator: 57 bytes give 76 chars plus a separator, while 58 bytes give 76
		// chars, a separator and 4 chars with nothing after.
		return b.length > 0 && b.length % 57 == 0 ? s + sep : s;
	}

	// as sun.misc.BASE64Decoder read: line breaks are skipped
	private static byte[] decodeBuffer(String s) {
		// The MIME decoder ignores line separators and other characters outside the Base64
		// alphabet, so text produced by encode decodes back.
		return Base64.getMimeDecoder().decode(s);
	}

	/**
	 * Reads values under the key names that HttpRequest.getParameterMap writes, so a missing key
	 * leaves its field null; timeouts arrive already in milliseconds.
	 */
	public HttpClient(BokeDeeRequest bdr) {
		Map m = bdr.getParameterMap();
		this.readTimeout = bdr.getReadTimeOut();
		this.connectTimeout = bdr.getConnectTimeOut();

		this.url = (String) m.get("url");
		this.action = (String) m.get("action");
		this.requestBody = m.get("requestBody");
		this.desKey = (String) m.get("desKey");
		this.rsaPublicKey = (String) m.get("rsaPublicKey");
		this.additionalParameters = (Map) m.get("additionalParameters");
		this.username = (String) m.get("username");
		this.password = (String) m.get("password");
	}

	public String sendRequest() {
		InputStream is = null;
		OutputStream os = null;
		// The boundary must exist before openConnection puts it in the Content-Type header, and
		// encryption must finish before createParts reads the replaced requestBody and newDESKey.
		try {
			// 生成boundary
			createBoundary();

			// 创建连接
			openConnection();

			// 请求主体
			os = connection.getOutputStream();

			// 加密 requestBody
			if (requestBody != null) {
				// Runs before cryptoDesKey because, when only an RSA key is set, it creates the
				// newDESKey that cryptoDesKey then encrypts; with no body both are skipped and no
				// key part is sent.
				cryptoRequestBody();
				// 加密 desKey
				cryptoDesKey();
			}

			// 构造请求数据
			Part[] parts = createParts();

			// 输出请求
			Part.writeRequest(os, parts, boundary);

			// 刷新缓存流
			os.flush();
			is = connection.getInputStream();

			// 读取response
			String s = readResponse(is);

			return s;

		} catch (Exception e) {
			// Every failure, checked or unchecked, reaches the caller wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}

				if (os != null) {
					os.close();
				}

				// Only schedules the ciphertext file for deletion at JVM exit rather than deleting
				// it now.
				if (cryptoFile != null) {
					cryptoFile.deleteOnExit();
				}

				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Parts go in this order: action, then requestBody if present, then deskey if a new key was
	 * made, then additional parameters in the map's iteration order. File values become FileParts
	 * and anything else a StringPart of String.valueOf, so a null value is sent as the text null.
	 */
	private Part[] createParts() throws FileNotFoundException {
		// 构建请求部分
		List<Part> partList = new ArrayList<Part>();
		Part[] parts = null;

		// action
		partList.add(new StringPart("action", action));

		// requestBody
		if (requestBody != null) {
			// After encryption a File body is the .temp ciphertext file, so its uploaded file name
			// ends in .temp.
			partList.add(requestBody instanceof File ? new FilePart(
					"requestBody", (File) requestBody) : new StringPart(
					"requestBody", String.valueOf(requestBody)));
		}

		// 密钥
		if (newDESKey != null) {
			partList.add(new StringPart("deskey", encode(newDESKey)));
		}

		// 附加属性
		if (additionalParameters != null) {
			Iterator<Map.Entry> it = additionalParameters.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = it.next();
				Object key = me.getKey();
				Object value = me.getValue();

				partList.add(value instanceof File ? new FilePart(
						String.valueOf(key), (File) value) : new StringPart(
						String.valueOf(key), String.valueOf(value)));

			}
		}

		// 构造Multipart请求
		int psize = partList.size();
		parts = new Part[psize];

		for (int i = 0; i < psize; i++) {
			parts[i] = partList.get(i);
		}

		return parts;
	}

	/**
	 * Leaves newDESKey untouched unless only rsaPublicKey is set; in that case it replaces the raw
	 * key with CryptoUtil.cryptoRSA applied using the Base64-decoded public key.
	 */
	private void cryptoDesKey() throws Exception {

		// 判断是否加密
		if (desKey == null && rsaPublicKey == null) {
			return;
		} else if (desKey != null) {
			// 已经传入加密后的key
			return;
		}

		// 用RSA公钥加密DES密钥
		newDESKey = CryptoUtil.cryptoRSA(newDESKey, decodeBuffer(this.rsaPublicKey));
	}

	/**
	 * Generates a boundary only when none exists, so repeated calls keep the same one.
	 */
	private void createBoundary() {
		if (boundary == null) {
			boundary = HttpUtil.generateMultipartBoundary();
		}
	}

	/**
	 * Reads the stream one byte at a time until -1 and decodes all bytes as UTF-8, whatever
	 * charset the server declares.
	 */
	private String readResponse(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int i = 0;
			while ((i = is.read()) != -1) {
				baos.write(i);
			}
			return new String(baos.toByteArray(), "UTF-8");
		} finally {
			baos.close();
		}
	}

	/**
	 * Returns without change when neither key is given. A supplied desKey is Base64-decoded and
	 * used directly; otherwise a new key is generated and kept in newDESKey.
	 */
	private void cryptoRequestBody() throws Exception {

		// 判断是否加密
		if (desKey == null && rsaPublicKey == null) {
			return;
		}

		// 获取DES密钥
		byte[] desKeyByte = null;

		if (desKey != null) {
			// 已经传入加密后的key
			desKeyByte = decodeBuffer(desKey);
		} else {
			// 创建
			desKeyByte = getDESKey();

		}

		// 加密请求数据
		if (requestBody instanceof File) {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			ByteArrayOutputStream baos = null;
			try {
				// The whole file is read into memory before it is encrypted.
				fis = new FileInputStream((File) requestBody);
				baos = new ByteArrayOutputStream();

				int i = 0;

				while ((i = fis.read()) != -1) {
					baos.write(i);
				}

				byte[] cryptoData = CryptoUtil.cryptoDES(baos.toByteArray(),
						desKeyByte);

				// Ciphertext goes to the body's absolute path plus .temp, replacing any file
				// already there, and the body is switched to that file.
				cryptoFile = new File(((File) requestBody).getAbsolutePath()
						+ ".temp");
				requestBody = cryptoFile;

				fos = new FileOutputStream(cryptoFile);
				// Written as Base64 text in the platform default charset, not as raw ciphertext.
				fos.write(encode(cryptoData).getBytes());
				fos.flush();
			} finally {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (baos != null) {
					baos.close();
				}
			}
		} else {
			// For a non-File body, its UTF-8 bytes are encrypted and the Base64 result replaces
			// the body, later sent as a StringPart.
			requestBody = encode(CryptoUtil.cryptoDES(String.valueOf(
					requestBody).getBytes("UTF-8"), desKeyByte));
		}
	}

	/**
	 * Creates the key only once; later calls return the same array.
	 */
	private byte[] getDESKey() throws Exception {

		// 创建DES密钥
		if (newDESKey == null) {
			newDESKey = CryptoUtil.createDESSecretKey();
		}

		return newDESKey;
	}

	/**
	 * Must run after createBoundary, because the boundary bytes go into the Content-Type header.
	 */
	private void openConnection() throws Exception {
		// url
		URL urlo = new URL(url);
		connection = (HttpURLConnection) urlo.openConnection();

		// 处理请求头
		connection.setRequestProperty("User-Agent", "Vellelia http client/1.0");
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + new String(boundary));

		// 处理http基本用户信息
		if (this.username != null && this.password != null) {
			// Sent only when both username and password are non-null; the pair is joined by a
			// colon and Base64-encoded using the platform default charset.
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
		}
		// 设置为允许输入、输出
		connection.setDoOutput(true);
		connection.setDoInput(true);

		// 设置为post请求
		connection.setRequestMethod("POST");

		// 设置超时时间
		connection.setReadTimeout(this.readTimeout);
		// Both timeouts are in milliseconds; HttpRequest converts seconds by multiplying by 1000.
		connection.setConnectTimeout(this.connectTimeout);

		connection.connect();
	}

}
