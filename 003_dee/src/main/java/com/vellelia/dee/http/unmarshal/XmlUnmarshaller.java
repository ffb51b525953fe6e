/*
 * Reads an XML stream into a BokeDeeResponse with JAXB. The JAXB context is built on the first
 * call and reused after that, and any failure is rethrown unchecked.
 */
package com.vellelia.dee.http.unmarshal;

import com.vellelia.dee.BokeDeeResponse;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;

public class XmlUnmarshaller {

	private static JAXBContext context;

	public static Object unmarshal(InputStream is) {
		try {
			if (context == null) {
				context = JAXBContext.newInstance(BokeDeeResponse.class);
			}
			return context.createUnmarshaller().unmarshal(is);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
