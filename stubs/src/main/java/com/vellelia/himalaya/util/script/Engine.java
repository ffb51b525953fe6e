// Stand-in for the maker's helper library: com.vellelia.himalaya.util.script.Engine (a JavaScript scope, handed on to Rhino).
package com.vellelia.himalaya.util.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** One JavaScript scope: objects added and functions defined stay for later calls. */
public class Engine {

	private final ScriptableObject scope;

	public Engine() {
		Context cx = enter();
		try {
			scope = cx.initStandardObjects();
		} finally {
			Context.exit();
		}
	}

	public void addObject(String name, Object value) {
		Context cx = enter();
		try {
			ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
		} finally {
			Context.exit();
		}
	}

	public Object evaluateString(String script) throws EngineException {
		Context cx = enter();
		try {
			return toJava(cx.evaluateString(scope, script, "script", 1, null));
		} catch (RhinoException e) {
			throw new EngineException(e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	/** Calls a function defined in the scope; its result comes back as a Java value. */
	public Object invoke(String function, Object[] args) throws EngineException {
		Context cx = enter();
		try {
			Object f = ScriptableObject.getProperty(scope, function);
			if (!(f instanceof Function)) {
				throw new EngineException("No script function " + function, null);
			}
			Object[] jsArgs = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < jsArgs.length; i++) {
				jsArgs[i] = Context.javaToJS(args[i], scope);
			}
			return toJava(((Function) f).call(cx, scope, scope, jsArgs));
		} catch (RhinoException e) {
			throw new EngineException(e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		return cx;
	}

	private static Object toJava(Object v) {
		if (v == null || v instanceof org.mozilla.javascript.Undefined) {
			return null;
		}
		if (v instanceof CharSequence) {
			return v.toString();
		}
		return v instanceof Scriptable ? Context.jsToJava(v, Object.class) : v;
	}
}
