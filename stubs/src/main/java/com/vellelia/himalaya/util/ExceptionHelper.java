// Stand-in for the maker's helper library: com.vellelia.himalaya.util.ExceptionHelper (a stack trace as text).
package com.vellelia.himalaya.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHelper {

	public static String toString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
