/*
 * Warn-level message bean that, like the error bean, can carry a throwable whose
 * ExceptionHelper.toString text becomes the detail message. Unlike the error bean, it has a no-arg
 * constructor and leaves messageType unset.
 */
package com.vellelia.dee.mule.dataimport.msgbean;

import com.vellelia.himalaya.util.ExceptionHelper;

@SuppressWarnings({"rawtypes"})
public class WarnBean extends AbstractMessageBean {
	private static final long serialVersionUID = -2972486363526526178L;

	private Throwable exception;
	
	private String level = "WARN";
	
	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
		this.setDetailMessage(ExceptionHelper.toString(exception));
		messageMap.put("exception", exception);
	}

	// Only the "WARN" level goes into the map here; messageType stays unset until setMessageType
	// is called.
	public WarnBean(){
		messageMap.put("level", level);
	}
	
	public String getLevel() {
		return level;
	}
	
}
