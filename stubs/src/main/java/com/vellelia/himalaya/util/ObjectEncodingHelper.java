// Stand-in for the maker's helper library: com.vellelia.himalaya.util.ObjectEncodingHelper (objects to and from XStream XML).
package com.vellelia.himalaya.util;

import java.io.Serializable;

import com.thoughtworks.xstream.XStream;

public class ObjectEncodingHelper {

	private static final XStream XSTREAM = new XStream();

	static {
		XSTREAM.allowTypesByWildcard(new String[] { "java.util.**", "java.sql.*", "java.math.*", "com.vellelia.**" });
	}

	public static String toXStream(Serializable o) {
		return XSTREAM.toXML(o);
	}

	public static Object fromXStream(String xml) {
		return XSTREAM.fromXML(xml);
	}
}
