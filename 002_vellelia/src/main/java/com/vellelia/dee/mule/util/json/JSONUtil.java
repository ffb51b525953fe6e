/*
 * One shared Gson, usable from any thread, writes null fields and writes dates as "yyyy-MM-dd
 * HH:mm:ss". fromJsonToMap reads numbers as Double, so 1 becomes 1.0.
 */
package com.vellelia.dee.mule.util.json;

import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSONUtil {

	private static final Gson gson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	public static String toJson(Object o) {
		return gson.toJson(o);
	}

	public static Map fromJsonToMap(String json) {
		return gson.fromJson(json, Map.class);
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
}
