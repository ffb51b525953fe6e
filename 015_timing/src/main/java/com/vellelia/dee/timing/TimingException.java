/*
 * Scheduling failure exception. The coded constructors shift the ERR_CODE constants by a base of
 * 20000 and store the message as the parameter "message".
 */
package com.vellelia.dee.timing;

public class TimingException extends HimalayaException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This base is added to each code; for example, ERR_CODE_ADD_SCHEDULE 12 becomes 20012.
	 */
	private static final int MIN_ERROR_CODE_FDM = 20000;
	
	public static final int ERR_CODE_CREATE_SCHEDULEMANAGE = 11;
	//add schedule
	public static final int ERR_CODE_ADD_SCHEDULE = 12;
	//disable schedule
	public static final int ERR_CODE_DISABLE_SCHEDULE = 13;
	//enable schedule
	public static final int ERR_CODE_ENABLE_SCHEDULE = 14;
	//get executing job
	public static final int ERR_CODE_GET_EXECUTING_JOBS = 15;
	//get schedule
	public static final int ERR_CODE_GET_SCHEDULES = 16;
	//start service
	public static final int ERR_CODE_START_SERVICE = 17;
	//shutdown service
	public static final int ERR_CODE_SHUTDOWN_SERVICE = 18;
	//remove Schedule by Name
	public static final int ERR_CODE_REMOVE_SCHEDULE = 19;
	
	public TimingException(Throwable cause) {
		super(cause);
	}

	public TimingException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TimingException(int code, String originalMessage)
	{
		super(MIN_ERROR_CODE_FDM + code, originalMessage);
		addMessage(originalMessage);
	}
	
	public TimingException(int code, Throwable cause)
	{
		super(MIN_ERROR_CODE_FDM + code, cause);
		addMessage(cause);
	}
	
	private void addMessage(String message) {
		addParameter("message", message);
	}

	/**
	 * For a HimalayaException cause, the original message is stored instead of getMessage. A null
	 * cause goes to the else branch and throws NullPointerException, so the coded constructors
	 * need a non-null cause.
	 */
	private void addMessage(Throwable cause) {
		if (cause instanceof HimalayaException) {
			HimalayaException ex = (HimalayaException) cause;
			addMessage(ex.getOriginalMessage());
		} else {
			addMessage(cause.getMessage());
		}
	}
}
