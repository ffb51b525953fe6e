package com.vellelia.dee.api;

/**
 * A call that could not be made or whose reply could not be read.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiException(Throwable cause) {
		super(cause);
	}
}
