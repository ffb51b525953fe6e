package com.vellelia.dee.parser.xml;

import com.vellelia.dee.api.ApiException;
import com.vellelia.dee.api.mapping.ApiField;
import com.vellelia.dee.api.mapping.ApiListField;
import com.vellelia.dee.api.mapping.Converter;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Fills the response class from the child elements of the reply's root element, whatever its name.
 * A field takes the element named by its ApiField value, or by the field name; a List field takes
 * the element named by ApiListField, whose children named by ApiField are its items. Values go
 * through the field's setter.
 */
public class XmlConverter implements Converter {

	public Object toResponse(String rsp, Class responseClass) throws ApiException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			Element root = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(rsp))).getDocumentElement();
			return fill(root, responseClass);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}

	private Object fill(Element element, Class<?> clazz) throws Exception {
		Object target = clazz.newInstance();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				ApiField af = f.getAnnotation(ApiField.class);
				ApiListField alf = f.getAnnotation(ApiListField.class);
				Object value;
				if (alf != null) {
					Element list = child(element, alf.value().length() > 0 ? alf.value() : f.getName());
					if (list == null) {
						continue;
					}
					Class<?> itemClass = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
					String itemName = af != null && af.value().length() > 0 ? af.value() : itemClass.getSimpleName();
					List<Object> items = new ArrayList<Object>();
					for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n instanceof Element && itemName.equals(n.getNodeName())) {
							items.add(value((Element) n, itemClass));
						}
					}
					value = items;
				} else {
					Element e = child(element, af != null && af.value().length() > 0 ? af.value() : f.getName());
					if (e == null) {
						continue;
					}
					value = value(e, f.getType());
				}
				String name = f.getName();
				Method setter = c.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), f.getType());
				setter.invoke(target, value);
			}
		}
		return target;
	}

	private Object value(Element e, Class<?> type) throws Exception {
		String text = e.getTextContent();
		if (type == String.class) {
			return text;
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(text.trim());
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text.trim());
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(text.trim());
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(text.trim());
		}
		return fill(e, type);
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
