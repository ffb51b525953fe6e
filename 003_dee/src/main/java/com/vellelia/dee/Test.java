/*
 * Sends a multipart request that has no encrypted body and prints the server's reply. A JSON
 * string read from a UTF-8 file and six files go in as additional parameters, so they become one
 * string part and six file parts, and the request carries Basic credentials.
 */
package com.vellelia.dee;

import com.vellelia.dee.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class Test {
	public static void main(String[] args) throws IOException {
		HttpRequest hr = new HttpRequest("http://localhost:48000/BokeDee/httpService", "AssetInventory",new HashMap(){{
			put("json", IOUtils.toString(new FileInputStream(new File("E:\\sampledata\\测试数据.txt")), "UTF-8"));
			put("a.jpg", new File("E:\\sampledata\\a.jpg"));
			put("b.jpg", new File("E:\\sampledata\\b.jpg"));
			put("c.jpg", new File("E:\\sampledata\\c.jpg"));
			put("d.jpg", new File("E:\\sampledata\\d.jpg"));
			put("e.jpg", new File("E:\\sampledata\\e.jpg"));
			put("f.jpg", new File("E:\\sampledata\\f.jpg"));
		}});
		hr.setAuthorization("username2", "password2");
		String s = BokeDeeClient.getInstance().execute(hr);
		System.out.println(s);
	}
}
