/*
 * Turns a response body string into a BokeDeeResponse, using XmlUnmarshaller for XML and
 * JsonUnmarshaller for JSON.
 */
package com.vellelia.dee.util;

import com.vellelia.dee.BokeDeeResponse;
import com.vellelia.dee.http.unmarshal.JsonUnmarshaller;
import com.vellelia.dee.http.unmarshal.XmlUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class ResponseUtil {
	public static BokeDeeResponse unmarshalXml(String xml) throws UnsupportedEncodingException {
		// The string is encoded as UTF-8 bytes so that it can be read as a stream.
		ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("utf-8"));
		// A result of any other type fails the cast with a ClassCastException.
		BokeDeeResponse bdr = (BokeDeeResponse) XmlUnmarshaller.unmarshal(bais);
		return bdr;
	}

	public static BokeDeeResponse unmarshalJson(String json) {
		BokeDeeResponse bdr = JsonUnmarshaller.unmarshal(json);
		return bdr;
	}
}
