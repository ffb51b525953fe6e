/*
 * Error-level message bean whose constructor records the message type and the "ERROR" level in the
 * shared map; setException then adds the throwable and a detail text derived from it.
 */
package com.vellelia.dee.mule.dataimport.msgbean;

import com.vellelia.himalaya.util.ExceptionHelper;

@SuppressWarnings({"rawtypes"})

public class ErrorBean extends AbstractMessageBean {
	private static final long serialVersionUID = -7972025979104919376L;

	private Throwable exception;
	
	private String level = "ERROR";
	
	public Throwable getException() {
		return exception;
	}

	// Stores the throwable, sets detailMessage (and with it that map key) to
	// ExceptionHelper.toString of it, and adds the "exception" key.
	public void setException(Throwable exception) {
		this.exception = exception;
		this.setDetailMessage(ExceptionHelper.toString(exception));
		messageMap.put("exception", exception);
	}


	// Private, so outside code must use the constructor that takes a message type.
	private ErrorBean(){
	}
	
	public ErrorBean(String messageType){
		setMessageType(messageType);
		messageMap.put("level", level);
	}

	public String getLevel() {
		return level;
	}
}
