package com.vellelia.dee.integration.transformer.ftp;

/**
 * Turns a configured file or folder name, which may hold expressions, into the name to use.
 */
public interface FilenameParser {

	String getFilename(Object message, String pattern);
}
