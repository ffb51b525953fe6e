/*
 * Parses the message payload as XML and returns the string form of an XPath result computed by
 * Xalan's XPathAPI. Each call builds its own DocumentBuilderFactory, reads the payload as a string
 * in the message encoding, and re-encodes it to bytes for the parser. Any failure is printed,
 * logged and turned into a null result, so callers see the same null they get for an absent
 * payload string.
 */
package com.vellelia.dee.mule.expression;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionEvaluator;
import org.w3c.dom.Document;

/** Description:XPathExpressionEvaluator <br/> */
public class XPathExpressionEvaluator implements ExpressionEvaluator { 

	// ---------------------------------------------------------------------
	// Instance data
	// ---------------------------------------------------------------------

	/** logger */
	transient protected Log logger = LogFactory.getLog(getClass());

	// ---------------------------------------------------------------------
	// Public Interface
	// ---------------------------------------------------------------------

	/* NAME */
	public static final String NAME = "x-path";

	public Object evaluate(String expression, MuleMessage message) {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or DTDs from the payload
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// When the payload string is null, evaluate returns before any parsing.
			Object obj = message.getPayloadAsString(message.getEncoding());
			if (obj == null) {
				return null;
			}
			byte[] bytes;
			// Encoding with message.getEncoding() matches how getPayloadAsString decoded the
			// payload. An unknown encoding name throws and ends in the null result.
			bytes = obj.toString().getBytes(message.getEncoding());
			InputStream input = new ByteArrayInputStream(bytes);
			Document doc = docBuilder.parse(input);
			// normalize merges adjacent text nodes and drops empty ones, so text values are
			// compared as whole strings.
			doc.getDocumentElement().normalize();
			// eval returns an XObject, and toString turns a node-set, number or boolean result
			// into text.
			return XPathAPI.eval(doc, expression).toString();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	public String getName() {
		return NAME;
	}

	/*
	 * @see
	 * org.mule.api.expression.ExpressionEvaluator#setName(java
	 * .lang.String)
	 */

	public void setName(String name) {
		// The name stays fixed at "x-path".
		throw new UnsupportedOperationException("setName");
	}

}
