// Stand-in for the maker's helper library: the exception base class (HimalayaException) that TimingException extends, in the package its caller names.
package com.vellelia.dee.timing;

import java.util.LinkedHashMap;
import java.util.Map;

public class HimalayaException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	private final String originalMessage;

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public HimalayaException(Throwable cause) {
		this(0, cause.getMessage(), cause);
	}

	public HimalayaException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public HimalayaException(int code, String message) {
		this(code, message, null);
	}

	public HimalayaException(int code, Throwable cause) {
		this(code, cause.getMessage(), cause);
	}

	private HimalayaException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.originalMessage = message;
	}

	/** The message as given, without the code and parameters that getMessage adds. */
	public String getOriginalMessage() {
		return originalMessage;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		if (code != 0) {
			sb.append('[').append(code).append("] ");
		}
		if (originalMessage != null) {
			sb.append(originalMessage);
		}
		if (!parameters.isEmpty()) {
			sb.append(' ').append(parameters);
		}
		return sb.length() == 0 ? null : sb.toString().trim();
	}
}
