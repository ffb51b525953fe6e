package com.vellelia.dee.http;

import com.vellelia.dee.util.HttpUtil;

import java.io.OutputStream;
import java.io.IOException;

/**
 * One part of a multipart/form-data request: its headers, then its content.
 * 
 */
public abstract class Part {

	private static final byte[] CRLF = HttpUtil.getAsciiBytes("\r\n");

	private static final byte[] DASHES = HttpUtil.getAsciiBytes("--");

	/** Written before the file name in the disposition header. */
	protected static final byte[] FILE_NAME_BYTES = HttpUtil.getAsciiBytes("; filename=");

	protected static final byte[] QUOTE_BYTES = HttpUtil.getAsciiBytes("\"");

	/** Name of the form field. */
	private String name;

	public void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name must not be null");
		}
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public abstract String getCharSet();

	public abstract String getContentType();

	public abstract String getTransferEncoding();

	/**
	 * Writes the content of this part.
	 */
	public abstract void write(OutputStream out) throws Exception;

	/**
	 * Writes the Content-Disposition header, without its line end.
	 */
	protected void sendDispositionHeader(OutputStream out) throws IOException {
		out.write(HttpUtil.getAsciiBytes("Content-Disposition: form-data; name="));
		out.write(QUOTE_BYTES);
		out.write(HttpUtil.getAsciiBytes(getName()));
		out.write(QUOTE_BYTES);
	}

	/**
	 * Writes the parts, each after the boundary, then the closing boundary.
	 */
	public static void writeRequest(OutputStream out, Part[] parts, byte[] boundary) throws Exception {
		for (int i = 0; i < parts.length; i++) {
			Part p = parts[i];
			out.write(DASHES);
			out.write(boundary);
			out.write(CRLF);
			p.sendDispositionHeader(out);
			out.write(CRLF);
			out.write(HttpUtil.getAsciiBytes("Content-Type: " + p.getContentType() + "; charset=" + p.getCharSet()));
			out.write(CRLF);
			out.write(HttpUtil.getAsciiBytes("Content-Transfer-Encoding: " + p.getTransferEncoding()));
			out.write(CRLF);
			out.write(CRLF);
			p.write(out);
			out.write(CRLF);
		}
		out.write(DASHES);
		out.write(boundary);
		out.write(DASHES);
		out.write(CRLF);
	}
}
