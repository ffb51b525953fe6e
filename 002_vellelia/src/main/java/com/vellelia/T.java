/*
 * Prints a small JSON string URL-encoded as UTF-8, then two digests of that encoded text with a
 * fixed suffix appended, the second one lowercased.
 */
package com.vellelia;

import com.vellelia.dee.mule.util.MD5;
import com.vellelia.himalaya.util.io.DigesterHelper;

import java.net.URLEncoder;

public class T {
	public static void main(String[] args) throws Exception {

		System.out.println(URLEncoder.encode("{\"test\":\"001\"}","utf-8"));  
		System.out.println(DigesterHelper.getDigester("MD5", "%7B%22test%22%3A%22001%22%7Dabcd1234", "utf-8"));
		System.out.println(MD5.getMD5("%7B%22test%22%3A%22001%22%7Dabcd1234").toLowerCase());
	}
}
