package com.vellelia.dee.http;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Simple string based implementation of Part
 * 
 */
public class StringPart extends Part {
	private String value;

	/** Charset of this part. */
	private String charset = null;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name value
	 * @param value
	 *            The text value of the part.
	 */
	public StringPart(String name, String value) {
		this(name, value, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the part
	 * @param value
	 *            the string to post
	 * @param charset
	 *            the charset to be used to encode the string
	 */
	public StringPart(String name, String value, String charset) {
		super.setName(name);
		this.value = value;
		this.charset = charset;
	}

	/**
	 * Writes the data to the given OutputStream.
	 * 
	 * @param out
	 *            the OutputStream to write to
	 * @throws Exception
	 *             if there is a write error
	 */
	public void write(OutputStream out) throws Exception {
		out.write(getContent());
	}

	/**
	 * Return the string converted into a byte array using the declared part
	 * charset.
	 * 
	 * @return byte[] the string formed to a byte array
	 */
	private byte[] getContent() {
		try {
			return this.value.getBytes(getCharSet());
		} catch (UnsupportedEncodingException uee) {
			return this.value.getBytes();
		}
	}

	/**
	 * Return the charSet for this StringPart
	 * 
	 * @see com.vellelia.dee.http.Part#getCharSet()
	 */
	public String getCharSet() {
		return this.charset == null ? "UTF-8" : this.charset;
	}

	/**
	 * Return the content type of the String
	 * 
	 * @return String return "text/plain"
	 */
	public String getContentType() {
		return "text/plain";
	}

	/**
	 * Return the transfer encoding of this part
	 * 
	 * @see com.vellelia.dee.http.Part#getTransferEncoding()
	 */
	public String getTransferEncoding() {
		return "8bit";
	}
}
