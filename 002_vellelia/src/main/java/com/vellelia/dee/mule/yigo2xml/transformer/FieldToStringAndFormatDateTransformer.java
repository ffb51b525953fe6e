/*
 * Converts the fields of a Map payload, or of each Map in a List payload, into strings, applying
 * SimpleDateFormat patterns to configured fields. The configuration is an XStream XML string that
 * is decoded into formatFileds on first use. Its "tableNames" entry is a String array, and each
 * table name maps to a field-to-pattern map. Row keys that match a configured table name (ignoring
 * case) hold lists of sub-rows, which use that table's patterns. All other keys use the first
 * table's patterns. Rows are changed in place, and the returned payload is a List.
 */
package com.vellelia.dee.mule.yigo2xml.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.TIMESTAMP;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

public class FieldToStringAndFormatDateTransformer extends
		AbstractMessageTransformer {
	/**
	 * Decoded configuration. It is filled from formatFiledsXml only while it is empty, so a change
	 * to the XML after the first decode is not read again.
	 */
	private Map formatFileds = new HashMap();

	private String formatFiledsXml;

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		Object payload = message.getPayload();

		if (payload == null || payload instanceof NullPayload) {
			return message;
		}
		List<Map> payloadList =null;
		// A single Map is wrapped in a new one-element list so both payload shapes share one loop;
		// the caller receives a List even for a Map input.
		if(payload instanceof Map){
			payloadList=new ArrayList<Map>();
			payloadList.add((Map)message.getPayload());
		}else if(payload instanceof List){
			payloadList = (List<Map>)message.getPayload();
		}else{
			throw new TransformerException(MessageFactory
					.createStaticMessage("["
							+ getName()
							+ " transformer] 不支持消息类型 ["
							+ payload.getClass() + "]"));
		}
		

		if (formatFiledsXml == null || "".equals(formatFiledsXml)) {
			return payloadList;
		}

		if (formatFileds.isEmpty()) {
			formatFileds = (Map) ObjectEncodingHelper
					.fromXStream(formatFiledsXml);
		}
		Object tableNames = formatFileds.get("tableNames");

		if (tableNames == null) {
			return payloadList;
		}

		String[] tableNamess = (String[]) tableNames;
		if (tableNamess.length > 0) {
			for(Map map :payloadList){
				
				for (Object key : map.keySet()) {

					// Example: with tableNames {"HEAD","ITEMS"}, the row key "items" matches, and
					// configuredTableName returns "ITEMS" as the exact key into formatFileds.
					if (isSubTableName(tableNamess, (String) key)) {
						Map<String, String> mapFormat = (Map) formatFileds
								.get(configuredTableName(tableNamess, (String) key));
						if (map.get(key) instanceof List) {
							List<Map> subList = (List<Map>) map.get(key);
							for (Map subMap : subList) {
								for (Object subStr : subMap.keySet()) {
									if (mapFormat.containsKey(subStr)) {
										// DateFormat.format accepts only a Date or a Number. An
										// Oracle TIMESTAMP is therefore first turned into its
										// epoch milliseconds as a Long. A null value in a
										// configured field is left as null.
										SimpleDateFormat df = new SimpleDateFormat(
												mapFormat.get(subStr));
										String date = null;
										Object value = subMap.get(subStr);
										if (value instanceof TIMESTAMP) {
											try {
												subMap.put(
														subStr,df.format(
																new Long(
																		((TIMESTAMP) value)
																				.dateValue()
																				.getTime())));
											} catch (SQLException e) {
												throw new TransformerException(
														MessageFactory
																.createStaticMessage("["
																		+ getName()
																		+ " transformer] 日期格式化错误 ["
																		+ payload
																				.getClass()
																		+ "]"));
											}
										} else if (value != null) {
											subMap.put(subStr,df.format(value));
										}
									} else {
										// Fields without a pattern are stringified by
										// concatenation, so a null becomes the text "null" and the
										// number 12 becomes "12".
										subMap.put(subStr,
												subMap.get(subStr) + "");
									}
								}
							}
						}
						
					} else {
						// Top-level fields of every row are formatted with the pattern map of the
						// first configured table name.
						Map<String, String> mapFormat = (Map)formatFileds
								.get(tableNamess[0]);
						if (mapFormat.containsKey(key)) {
							SimpleDateFormat df = new SimpleDateFormat(mapFormat
									.get(key));
							String date = null;
							Object value = map.get(key);
							if (value instanceof TIMESTAMP) {
								try {
									map.put(key,df.format(new Long(((TIMESTAMP) value)
													.dateValue().getTime())));
								} catch (SQLException e) {
									throw new TransformerException(
											MessageFactory
													.createStaticMessage("["
															+ getName()
															+ " transformer] 日期格式化错误 ["
															+ payload
																	.getClass()
															+ "]"));
								}
							} else if (value != null) {
								map.put(key,df.format(value));
							}
						} else {
							map.put(key,map.get(key) + "");
						}
					}

				}
			}
			
		}
		return payloadList;

	}

	private boolean isSubTableName(String[] names, String name) {

		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the name spelled as in the configuration; falls back to the given name when nothing
	 * matches.
	 */
	private String configuredTableName(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return names[i];
			}
		}
		return name;
	}

	public String getFormatFiledsXml() {
		return formatFiledsXml;
	}

	public void setFormatFiledsXml(String formatFiledsXml) {
		this.formatFiledsXml = formatFiledsXml;
	}

}
