/*
 * Checks that the payload, read as UTF-8 text from an InputStream or taken as a String, conforms
 * to the XSD file at schemaPath, and returns that text when it does. The schema file is checked
 * before the payload is read. Every parser error, fatal error or warning, and any failure to load
 * the schema, makes validate return false, which execute turns into a RuntimeException.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.util.TextFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 按schemaPath指定的xsd文件对源数据进行校验，校验通过时返回源数据文本。
 * 
 */
public class SchemaValidateTransformer implements DeeTransformer {

	protected final Log logger = LogFactory.getLog(this.getClass());
	/**
	 * <p>
	 * schemaPath: 需要校验的xsd文件的路径。
	 * <p>
	 */

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		Object src = message.getPayload();
		String schemaPath = (String) properties.get("schemaPath");
		File file = new File(schemaPath);
		InputStream arrStream = null;
		String fileString = null;

		// A missing path or a directory is rejected before the payload is touched.
		if (!file.exists() || file.isDirectory()) {
			throw new RuntimeException("schemaPath '" + schemaPath + "'不合法或者不存在");
		}

		try {
			if (src instanceof InputStream) {
				fileString = TextFileUtil.readAsText((InputStream) src, "UTF-8");
			} else if (src instanceof String) {
				fileString = (String) src;
			} else {
				throw new Exception("当前transform不支持数据类型" + src.getClass());
			}
			// The text is re-encoded into an in-memory stream for the validator, while fileString
			// itself is what gets returned.
			arrStream = new ByteArrayInputStream(fileString.getBytes("UTF-8"));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		if (!validate(arrStream, file)) {
			throw new RuntimeException("file is not valid.[TransformerName:" + this.getClass().getName() + "]");
		}
		// 返回源数据
		return fileString;
	}

	/**
	 * Rethrows warnings as well as errors, so any schema diagnostic stops validation and counts as
	 * invalid.
	 */
	private static class VerifierErrorHandler extends DefaultHandler {
		@Override
		public void error(SAXParseException ex) throws SAXException {
			throw ex;
		}

		@Override
		public void fatalError(SAXParseException ex) throws SAXException {
			throw ex;
		}

		@Override
		public void warning(SAXParseException ex) throws SAXException {
			throw ex;
		}
	}

	/**
	 * Returning null tells the validator to fall back to its default resolution of the referenced
	 * resource.
	 */
	protected static class VerifierResourceResolver implements LSResourceResolver {
		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
				String baseURI) {
			return null;
		}
	}

	/**
	 * Namespace URI selecting the W3C XML Schema language for SchemaFactory, the same value as
	 * XMLConstants.W3C_XML_SCHEMA_NS_URI.
	 */
	final public static String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	@SuppressWarnings("unused")
	final public boolean validate(InputStream xmlStream, File schemaFile) {
		try {
			VerifierErrorHandler errorHandler = new VerifierErrorHandler();
			VerifierResourceResolver resourceResolver = new VerifierResourceResolver();
			SchemaFactory schemaFactory = SchemaFactory.newInstance(W3C_XML_SCHEMA);
			// Setting the handler on the factory as well makes problems in the schema itself throw
			// while newSchema compiles it.
			schemaFactory.setErrorHandler(errorHandler);
			Schema schema = schemaFactory.newSchema(schemaFile);
			Validator validator = schema.newValidator();
			// 不加载待校验数据中引用的外部DTD
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setResourceResolver(resourceResolver);
			validator.setErrorHandler(errorHandler);
			validator.validate(new StreamSource(xmlStream));
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

}
