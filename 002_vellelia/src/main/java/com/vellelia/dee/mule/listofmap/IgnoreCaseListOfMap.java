/*
 * Rebuilds a payload that is a list of maps into a new list whose maps are case-insensitive or
 * plain HashMaps, chosen by isIgnoreCase. The two recursiveConversion overloads and mapConversion
 * call one another, so maps and lists at any depth are rebuilt and scalar values are copied over
 * as they are. A list that holds anything other than maps or lists makes the transformer throw.
 */
package com.vellelia.dee.mule.listofmap;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * 按isIgnoreCase将listofmap转换成区分或不区分大小写的listofmap
 */
public class IgnoreCaseListOfMap extends AbstractMessageTransformer {

	/**
	 * A primitive that defaults to false, so HashMap copies are built unless set to true.
	 */
	@NotNull
	private boolean isIgnoreCase;

	@SuppressWarnings("unchecked")
	@Override
	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		// A missing or NullPayload payload is passed through untouched.
		if (message.getPayload() == null || message.getPayload() instanceof NullPayload) {
			return message;
		}
		Object sourceObj = message.getPayload();
		if (!(sourceObj instanceof List<?>)) {
			throw new TransformerException(MessageFactory.createStaticMessage("当前transformer[" + this.getName()
					+ "]只支持数据类型为[LIST]的数据，不支持数据类型为[" + sourceObj.getClass().getName() + "]"));
		}
		List<Map<String, Object>> source = (List<Map<String, Object>>) message.getPayload();
		List<Map<String, Object>> target = new ArrayList<Map<String, Object>>();
		recursiveConversion(source, target);
		message.setPayload(target);
		return message;
	}

	/**
	 * Nested lists are rebuilt into new lists, so the output keeps the input's nesting.
	 */
	private void recursiveConversion(List source, List target) throws TransformerException {
		for (Object s : source) {
			if (s instanceof Map) {
				Map<String, Object> sm = (Map<String, Object>) s;
				Map<String, Object> tm = null;
				if (isIgnoreCase) {
					tm = new CaseInsensitiveHashMap<Object>();
				} else {
					tm = new HashMap<String, Object>();
				}
				mapConversion(sm, tm);
				target.add(tm);
			} else if (s instanceof List) {
				List newList = new ArrayList();
				recursiveConversion((List) s, newList);
				target.add(newList);
			} else {
				// Lists may hold only maps or lists at any depth. A scalar element here fails the
				// whole transformation.
				throw new TransformerException(
						MessageFactory.createStaticMessage("IgnoreCaseListOfMap transformer 消息类型不正确！"));
			}
		}
	}

	/**
	 * Used for map values, which go through the same key choice as the maps in lists.
	 */
	private Map recursiveConversion(Map source) throws TransformerException {
		Map<String, Object> sm = source;
		Map<String, Object> tm = null;
		if (isIgnoreCase) {
			tm = new CaseInsensitiveHashMap<Object>();
		} else {
			tm = new HashMap<String, Object>();
		}
		mapConversion(sm, tm);
		return tm;
	}

	/**
	 * When source keys differ only by case and the target is case-insensitive, the later entry in
	 * iteration order overwrites the earlier one.
	 */
	private void mapConversion(Map<String, Object> source, Map<String, Object> target) throws TransformerException {
		Set<Map.Entry<String, Object>> set = source.entrySet();
		for (Map.Entry<String, Object> e : set) {
			if (e.getValue() instanceof List) {
				List list = new ArrayList();
				recursiveConversion((List) e.getValue(), list);
				target.put(e.getKey(), list);
			} else if (e.getValue() instanceof Map) {
				target.put(e.getKey(), recursiveConversion((Map) e.getValue()));
			} else {
				// Scalar values are shared with the source payload, not copied.
				target.put(e.getKey(), e.getValue());
			}
		}
	}

	public boolean getIsIgnoreCase() {
		return isIgnoreCase;
	}

	public void setIsIgnoreCase(boolean isIgnoreCase) {
		this.isIgnoreCase = isIgnoreCase;
	}
}
