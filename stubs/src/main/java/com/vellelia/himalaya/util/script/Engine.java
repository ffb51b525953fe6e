// Stand-in for the maker's helper library: com.vellelia.himalaya.util.script.Engine (a JavaScript scope, handed on to Rhino).
package com.vellelia.himalaya.util.script;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;

/** One JavaScript scope: objects added and functions defined stay for later calls. */
public class Engine {

	private static final WrapFactory WRAP_FACTORY = new HiddenClassWrapFactory();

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
		cx.setWrapFactory(WRAP_FACTORY);
		return cx;
	}

	private static Object toJava(Object v) {
		if (v == null || v instanceof Undefined) {
			return null;
		}
		if (v instanceof CharSequence) {
			return v.toString();
		}
		return v instanceof Scriptable ? Context.jsToJava(v, Object.class) : v;
	}

	/** Java strings and numbers reach scripts as script values; objects of hidden classes as below. */
	private static class HiddenClassWrapFactory extends WrapFactory {

		HiddenClassWrapFactory() {
			setJavaPrimitiveWrap(false);
		}

		@Override
		public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
			Class<?> c = javaObject.getClass();
			if (!Modifier.isPublic(c.getModifiers()) && c.getClassLoader() != null && !c.getName().startsWith("java")) {
				return new HiddenClassObject(scope, javaObject, staticType);
			}
			return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
		}
	}

	/** An object of a class that is not public (an inner helper class): scripts may call its public methods. */
	private static class HiddenClassObject extends NativeJavaObject {

		private static final long serialVersionUID = 1L;

		HiddenClassObject(Scriptable scope, Object javaObject, Class<?> staticType) {
			super(scope, javaObject, staticType);
		}

		@Override
		public Object get(String name, Scriptable start) {
			Object member = super.get(name, start);
			if (member != NOT_FOUND) {
				return member;
			}
			final List<Method> methods = new ArrayList<Method>();
			for (Method m : javaObject.getClass().getMethods()) {
				if (m.getName().equals(name)) {
					methods.add(m);
				}
			}
			if (methods.isEmpty()) {
				return NOT_FOUND;
			}
			return new BaseFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					for (Method m : methods) {
						Class<?>[] types = m.getParameterTypes();
						if (types.length == args.length) {
							Object[] javaArgs = new Object[args.length];
							for (int i = 0; i < args.length; i++) {
								javaArgs[i] = Context.jsToJava(args[i], types[i]);
							}
							try {
								m.setAccessible(true);
								Object result = m.invoke(javaObject, javaArgs);
								return m.getReturnType() == void.class ? Undefined.instance
										: cx.getWrapFactory().wrap(cx, scope, result, m.getReturnType());
							} catch (Exception e) {
								throw Context.throwAsScriptRuntimeEx(e);
							}
						}
					}
					throw Context.reportRuntimeError("No method " + methods.get(0).getName() + " for "
							+ args.length + " argument(s)");
				}
			};
		}
	}
}
