package com.vellelia.dee.jsutil.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextFileUtil {

	/** Reads the stream to its end as text in the encoding, and closes it. */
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
