/*
 * Splits a row-like Map payload into a content value and message properties. The configured blob
 * field, matched ignoring case, holds a ByteArrayOutputStream whose bytes are decoded with the
 * encoding field and returned as the new payload. Every other non-null entry is copied to a
 * message property, with JDBC and Oracle timestamps first formatted as text. A payload that is not
 * a Map is returned as the message itself.
 */
package com.vellelia.exchange.transformer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import oracle.sql.TIMESTAMP;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 将blobField字段中的字节流转为对应字符串并作为结果返回，其余非空字段设为消息属性
 */
public class ExStreamToRealValue extends AbstractMessageTransformer {

	private String encoding = "UTF-8";

	// CLOB/BLOB字段名称
	private String blobField = "messagecontent";

	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		if (message.getPayload() instanceof Map) {
			Object newMessage = null;
			Map msg = (Map) message.getPayload();
			for (Iterator it = msg.keySet().iterator(); it.hasNext();) {
				// Keys are cast to String, so a map with other key types fails here with a
				// ClassCastException.
				String key = (String) it.next();
				Object value = msg.get(key);
				if (this.blobField.equalsIgnoreCase(key)) {
					try {
						ByteArrayOutputStream blob = (ByteArrayOutputStream) msg.get(key);
						if (null != blob) {
							newMessage = new String(blob.toByteArray(), encoding);
						}
					} catch (UnsupportedEncodingException e) {
						throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage() ), e);
					}
					// The blob entry never becomes a property; if it is absent or null, newMessage
					// stays null and the returned payload is null.
					continue;
				}
				
				if(value != null){
					if (value instanceof Timestamp) {
						// Both timestamp kinds use the same pattern, with underscores and hyphens
						// in place of spaces and colons.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd_HH-mm-ss-SSS");
						value = format.format(new Date(((Timestamp) value)
								.getTime()));
					} else if (value instanceof TIMESTAMP) {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd_HH-mm-ss-SSS");
						try {
							value = format
									.format(new Date(((TIMESTAMP) value)
											.timestampValue().getTime()));
						} catch (SQLException e) {
							throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage() ), e);
						}
					}
					message.setProperty(key, value);
				}
			}
			return newMessage;
		}
		return message;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getBlobField() {
		return blobField;
	}

	public void setBlobField(String blobField) {
		this.blobField = blobField;
	}

}
