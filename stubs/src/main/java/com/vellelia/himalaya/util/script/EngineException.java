// Stand-in for the maker's helper library: com.vellelia.himalaya.util.script.EngineException.
package com.vellelia.himalaya.util.script;

public class EngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public EngineException(String message, Throwable cause) {
		super(message, cause);
	}
}
