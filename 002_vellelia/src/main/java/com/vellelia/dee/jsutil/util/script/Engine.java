package com.vellelia.dee.jsutil.util.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A JavaScript scope (Rhino) on the context of the running JsDebugableRunner.
 */
public class Engine {

	private final Context context;

	private final Scriptable scope;

	public Engine(Context context, Scriptable scope) {
		this.context = context;
		this.scope = scope;
	}

	/** Makes the Java object visible to scripts under the name. */
	public void addObject(String name, Object value) {
		ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
	}

	/** Runs the script; name is the source name that errors and the debugger show. */
	public Object evaluateString(String name, String script) {
		Object result = context.evaluateString(scope, script, name, 1, null);
		return result instanceof org.mozilla.javascript.Undefined ? null : Context.jsToJava(result, Object.class);
	}
}
