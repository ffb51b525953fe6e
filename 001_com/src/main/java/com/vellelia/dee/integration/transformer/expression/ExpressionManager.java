package com.vellelia.dee.integration.transformer.expression;

import java.io.ByteArrayInputStream;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import ognl.Ognl;

import org.w3c.dom.Document;

/**
 * Evaluates one expression "#[evaluator:body]" against a payload. The evaluators:
 * map-payload (a Map key, "?" at the end makes it optional), map-payload-ext (a dotted path
 * through nested Maps), ognl, x-path (on XML text) and datatype (a java.sql.Types code for OUT
 * parameters).
 */
public class ExpressionManager {

	private static final ExpressionManager instance = new ExpressionManager();

	public static ExpressionManager getInstance() {
		return instance;
	}

	/**
	 * @param expression "#[evaluator:body]", or "evaluator:body"
	 * @param encoding the payload's charset where it has to be read as text
	 */
	public Object evaluate(String expression, Object payload, String encoding) {
		String exp = expression.trim();
		if (exp.startsWith("#[") && exp.endsWith("]")) {
			exp = exp.substring(2, exp.length() - 1);
		}
		int index = exp.indexOf(':');
		if (index == -1) {
			throw new IllegalArgumentException("expression[" + expression + "] has no evaluator");
		}
		String evaluator = exp.substring(0, index).trim();
		String body = exp.substring(index + 1).trim();
		try {
			if ("map-payload".equals(evaluator)) {
				return mapPayload(body, payload);
			} else if ("map-payload-ext".equals(evaluator)) {
				return mapPayloadExt(body, payload);
			} else if ("ognl".equals(evaluator)) {
				return Ognl.getValue(body, payload);
			} else if ("x-path".equals(evaluator)) {
				return xpath(body, payload, encoding);
			} else if ("datatype".equals(evaluator)) {
				return datatype(body);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("expression[" + expression + "] failed: " + e.getMessage(), e);
		}
		throw new IllegalArgumentException("expression[" + expression + "]: no evaluator [" + evaluator + "]");
	}

	/**
	 * A value of a Map payload; a missing key fails unless it ends with "?". A List payload gives the
	 * value of its nearest record (see fromRecords), any other payload null.
	 */
	private Object mapPayload(String key, Object payload) {
		boolean required = !key.endsWith("?");
		if (!required) {
			key = key.substring(0, key.length() - 1);
		}
		String name = key;
		if (!(payload instanceof Map)) {
			return fromRecords(payload, record -> record.get(name));
		}
		Object result = ((Map<?, ?>) payload).get(key);
		if (result == null && required) {
			throw new IllegalArgumentException("map-payload: required value for key[" + key + "] is null");
		}
		return result;
	}

	/**
	 * Walks "a.b.c" through nested Maps; a non-Map value stops the walk and is returned. A List payload
	 * gives the value of its nearest record (see fromRecords).
	 */
	private Object mapPayloadExt(String path, Object payload) {
		if (payload instanceof List) {
			return fromRecords(payload, record -> mapPayloadExt(path, record));
		}
		Object result = payload;
		for (String key : path.split("\\.")) {
			if (result instanceof Map) {
				result = ((Map<?, ?>) result).get(key);
			}
		}
		return result;
	}

	/**
	 * A List payload is a list of records, as the parent records that the table-path steps
	 * (FixFieldsAddTransformer) retry an expression against: the first value that read gives, from
	 * the last (nearest) Map to the first; null when none gives one, or for a payload that is no List.
	 */
	private static Object fromRecords(Object payload, Function<Map<?, ?>, Object> read) {
		List<?> records = payload instanceof List ? (List<?>) payload : Collections.emptyList();
		for (int i = records.size() - 1; i >= 0; i--) {
			Object result = records.get(i) instanceof Map ? read.apply((Map<?, ?>) records.get(i)) : null;
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Parses the payload as XML and returns the XPath result as a string.
	 */
	private Object xpath(String expression, Object payload, String encoding) throws Exception {
		String xml = asString(payload, encoding);
		if (xml == null) {
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs from the payload
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(encoding)));
		doc.getDocumentElement().normalize();
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}

	/**
	 * Maps a type name to a java.sql.Types code, matched without regard to case.
	 */
	private Object datatype(String name) {
		String type = name.toLowerCase();
		if (type.equals("int") || type.equals("integer") || type.equals("number")) {
			return Types.INTEGER;
		} else if (type.equals("numeric")) {
			return Types.NUMERIC;
		} else if (type.equals("string") || type.equals("varchar") || type.equals("nvarchar") || type.equals("varchar2")
				|| type.equals("nvarchar2")) {
			return Types.VARCHAR;
		} else if (type.equals("double")) {
			return Types.DOUBLE;
		} else if (type.equals("float")) {
			return Types.FLOAT;
		} else if (type.equals("date")) {
			return Types.DATE;
		} else if (type.equals("time")) {
			return Types.TIME;
		} else if (type.equals("timestamp")) {
			return Types.TIMESTAMP;
		} else if (type.equals("boolean")) {
			return Types.BOOLEAN;
		} else if (type.equals("bit")) {
			return Types.BIT;
		} else if (type.equals("cursor")) {
			// cursor has no constant in java.sql.Types (Oracle's is -10)
			return -10;
		}
		throw new IllegalArgumentException("表达式[datatype]不支持参数[" + name + "]");
	}

	private String asString(Object payload, String encoding) throws Exception {
		if (payload instanceof byte[]) {
			return new String((byte[]) payload, encoding);
		}
		return payload == null ? null : payload.toString();
	}
}
