/*
 * Takes the response class at construction. Each parse hands the reply text and that class to a
 * new XmlConverter, and getResponseClass returns the same class.
 */
package com.vellelia.dee.parser.xml;

import com.vellelia.dee.api.ApiException;
import com.vellelia.dee.api.BokeDeeParser;

/**
 * Parses an XML reply into the given response class.
 */
public class ObjectXmlParser implements BokeDeeParser {

	private Class clazz;

	public ObjectXmlParser(Class clazz) {
		this.clazz = clazz;
	}

	public Object parse(String rsp) throws ApiException {
		return new XmlConverter().toResponse(rsp, clazz);
	}

	public Class getResponseClass() throws ApiException {
		return clazz;
	}
}
