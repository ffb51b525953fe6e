package com.vellelia.dee.jsutil.script;

import org.mozilla.javascript.Context;

import com.vellelia.dee.jsutil.util.script.Engine;

/**
 * Runs a function on a fresh JavaScript engine. With the debugger on and debug asked for, the
 * script is interpreted with line and source information kept, so that it can be stepped.
 */
public class JsDebugableRunner {

	public interface IFunction {
		Object run(Engine engine) throws Exception;
	}

	private static volatile boolean debuggerOn;

	public static void initDebugger(boolean on) {
		debuggerOn = on;
	}

	public static Object run(IFunction function, Boolean debug, String name) throws Exception {
		Context cx = Context.enter();
		try {
			if (debuggerOn && Boolean.TRUE.equals(debug)) {
				cx.setOptimizationLevel(-1);
				cx.setGeneratingDebug(true);
				cx.setGeneratingSource(true);
			}
			return function.run(new Engine(cx, cx.initStandardObjects()));
		} finally {
			Context.exit();
		}
	}
}
