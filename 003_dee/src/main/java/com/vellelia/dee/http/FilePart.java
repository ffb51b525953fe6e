package com.vellelia.dee.http;

import com.vellelia.dee.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encapsulates optional charset and content-type
 * Header information for each file included
 * in the multipart request.
 * 
 */
public class FilePart extends Part {

	/** File part file. */
	private File value;

	/** Content type of this part. */
	private String contentType = null;

	/** Charset of this part. */
	private String charset = null;

	/**
	 * FilePart Constructor.
	 * 
	 * @param name
	 *            The name for the file upload field
	 * @param file
	 *            The file to upload
	 * @throws FileNotFoundException
	 *             If the file is not a normal, readable file
	 */
	public FilePart(String name, File file) throws FileNotFoundException {
		this(name, file, null, null);
	}

	/**
	 * FilePart Constructor.
	 * 
	 * @param name
	 *            The name for the file upload field
	 * @param file
	 *            The file to upload
	 * @param contentType
	 *            The content type associated with this file
	 * @param charset
	 *            The charset encoding associated with this file
	 * @throws FileNotFoundException
	 *             If the file is not a normal, readable file
	 */
	public FilePart(String name, File file, String contentType, String charset)
			throws FileNotFoundException {
		super.setName(name);
		if (file == null) {
			throw new RuntimeException("File is not allowed to null!");
		}
		if (!file.isFile()) {
			throw new FileNotFoundException("File is not a normal file.");
		}
		if (!file.canRead()) {
			throw new FileNotFoundException("File is not readable.");
		}
		value = file;
		this.contentType = contentType;
		this.charset = charset;
	}

	/**
	 * Writes the data to the given OutputStream.
	 * 
	 * @param out
	 *            The OutputStream to write to
	 * @throws Exception
	 *             if the file is empty or an IO problem occurs
	 */
	public void write(OutputStream out) throws Exception {
		if (value.length() == 0) {
			throw new RuntimeException("No data to send!");
		}
		byte[] tmp = new byte[4096];
		InputStream instream = new FileInputStream(value);
		try {
			int len;
			while ((len = instream.read(tmp)) >= 0) {
				out.write(tmp, 0, len);
			}
		} finally {
			// we're done with the stream, close it
			instream.close();
		}
	}

	/**
	 * Write the disposition header to the ouput stream
	 * 
	 * @param out
	 *            The output stream
	 * @throws IOException
	 *             If an IO problem occurs
	 * @see Part#sendDispositionHeader(OutputStream)
	 */
	protected void sendDispositionHeader(OutputStream out) throws IOException {
		super.sendDispositionHeader(out);
		String filename = this.value.getName();
		if (filename != null) {
			out.write(FILE_NAME_BYTES);
			out.write(QUOTE_BYTES);
			out.write(HttpUtil.getAsciiBytes(filename));
			out.write(QUOTE_BYTES);
		}
	}

	/**
	 * Return the character encoding of this part
	 * 
	 * @return String The character encoding
	 */
	public String getCharSet() {
		return this.charset == null ? "ISO-8859-1" : this.charset;
	}

	/**
	 * Return the content type of this part
	 * 
	 * @return String The content type.
	 */
	public String getContentType() {

		return (this.contentType == null ? "application/octet-stream"
				: this.contentType);
	}

	/**
	 * Return the transfer encoding of this part
	 * 
	 * @return String always binary
	 */
	public String getTransferEncoding() {
		return "binary";
	}

}
