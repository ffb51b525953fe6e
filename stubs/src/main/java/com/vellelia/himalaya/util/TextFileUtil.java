// Stand-in for the maker's helper library: com.vellelia.himalaya.util.TextFileUtil (reads a stream to its end as text).
package com.vellelia.himalaya.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextFileUtil {

	public static String readAsText(InputStream in) throws IOException {
		return readAsText(in, "UTF-8");
	}

	public static String readAsText(InputStream in, String encoding) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toString(encoding);
		} finally {
			in.close();
		}
	}
}
