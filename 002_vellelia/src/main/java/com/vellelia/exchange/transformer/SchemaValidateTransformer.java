/*
 * Checks a String or InputStream payload against an XML Schema file at `schemaPath` and, on
 * success, returns the document as a String. The payload is first read into text using the call's
 * encoding, then re-encoded into a byte stream for `validate`. A missing schema file, an
 * unsupported payload type, or a failed validation each raise a TransformerException. `validate`
 * compiles the schema anew on every call. Its error handler turns every error, fatal error and
 * warning into an exception, and any such exception makes `validate` return false after logging
 * it.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.himalaya.util.TextFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SchemaValidateTransformer extends AbstractTransformer {

	private static Logger logger = Logger.getLogger(SchemaValidateTransformer.class);
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	private String schemaPath;

	@Override
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		// The schema path is checked before the payload is touched, so a bad path fails even for a
		// valid document.
		File file = new File(schemaPath);
		InputStream xmlStream = null;
		String fileString = null;
		if (file.exists() && !file.isDirectory()) {
			try {
				if (src instanceof InputStream) {
					// An InputStream payload is consumed here; the returned String takes its place
					// downstream.
					fileString = TextFileUtil.readAsText((InputStream) src, encoding);
				} else if (src instanceof String) {
					fileString = (String) src;
				} else {
					throw new Exception("当前transform不支持数据类型" + src.getClass());
				}
				// The same encoding is used to decode and re-encode, so the validator sees the
				// bytes as they were decoded.
				xmlStream = new ByteArrayInputStream(fileString.getBytes(encoding));
			} catch (Exception e) {
				throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
			}
			if (!validate(xmlStream, file)) {
				throw new TransformerException(MessageFactory.createStaticMessage("file is not valid.[TransformerName:" + this.getName() + "]"));
			} else {
				// Success returns the text, not the original stream, so the output type is always
				// String.
				return fileString;
			}
		} else {
			throw new TransformerException(MessageFactory.createStaticMessage("schemaPath '" + schemaPath + "'不合法或者不存在"), this);
		}
	}

	/**
	 * Rethrowing from all three callbacks means even a warning makes `validate` return false.
	 */
	private static class VerifierErrorHandler extends DefaultHandler {

		@Override
		public void error(SAXParseException e) throws SAXException {
			throw e;
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			throw e;
		}

		@Override
		public void warning(SAXParseException e) throws SAXException {
			throw e;
		}
	}

	/**
	 * Returning null from an LSResourceResolver tells the parser to open the resource by its
	 * default means, so this resolver adds no mapping of its own.
	 */
	protected static class VerifierResourceResolver implements LSResourceResolver {

		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
			return null;
		}

	}

	public static final boolean validate(InputStream xmlStream, File schemaFile) {
		try {
			VerifierErrorHandler errorHandler = new VerifierErrorHandler();
			VerifierResourceResolver resourceResolver = new VerifierResourceResolver();
			// The schema language constant passed here selects W3C XML Schema.
			SchemaFactory schemaFactory = SchemaFactory.newInstance(W3C_XML_SCHEMA);
			schemaFactory.setErrorHandler(errorHandler);
			Schema schema = schemaFactory.newSchema(schemaFile);
			Validator validator = schema.newValidator();
			// If the validator does not support this property, the SAXException is swallowed and
			// validation continues without it.
			try {
				// block external DTDs and entities in the validated document
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (SAXException e) {
				// property not supported by this parser
			}
			validator.setResourceResolver(resourceResolver);
			validator.setErrorHandler(errorHandler);
			validator.validate(new StreamSource(xmlStream));
			return true;
		} catch (Exception e) {
			logger.error("", e);
			return false;
		}
	}

	public void setSchemaPath(String schemaPath) {
		this.schemaPath = schemaPath;
	}
}
