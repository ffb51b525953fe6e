package com.vellelia.dee.integration.transformer.extobject;

import java.io.Serializable;

import org.springframework.messaging.DeeMessageHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.GenericMessage;

/**
 * The message a flow step works on (a raw Message, so that any Message<?> a channel hands on may be
 * cast to it): a replaceable payload over the headers of the message it
 * wraps. Inbound, invocation and session properties are one store, written into those headers and
 * into the run's PropertiesObject, so a value set under one scope is read under any other and
 * through getHeaders().
 */
@SuppressWarnings("rawtypes")
public class MessageProxy implements Message, Serializable {
	private static final long serialVersionUID = 1L;

	private final Message<?> message;

	private final transient PropertiesObject po;

	private final transient DeeMessageHeaders properties;

	private Object payload;

	public MessageProxy(Message<?> message, PropertiesObject po) {
		this.message = message;
		this.payload = message.getPayload();
		this.po = po;
		this.properties = new DeeMessageHeaders(message.getHeaders(), po);
	}

	@Override
	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	/**
	 * The headers, holding also what the run has set since this message was wrapped (e.g. the
	 * error info of a later step, read at the start node).
	 */
	@Override
	public MessageHeaders getHeaders() {
		new DeeMessageHeaders(message.getHeaders(), po);
		return message.getHeaders();
	}

	public Object getInboundProperty(String name) {
		return properties.get(name);
	}

	public void setInboundProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getInvocationProperty(String name) {
		return properties.get(name);
	}

	public void setSessionProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Crosses RMI as a plain message with the current payload and headers.
	 */
	private Object writeReplace() {
		return new GenericMessage<Object>(payload, getHeaders());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [payload=" + payload + ", headers=" + getHeaders() + "]";
	}
}
