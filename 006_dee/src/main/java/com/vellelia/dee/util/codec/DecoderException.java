/*
 * Checked exception for decoding failures, built from a message only.
 */
package com.vellelia.dee.util.codec;

public class DecoderException extends Exception {

	private static final long serialVersionUID = -8524444543640582985L;

	public DecoderException(String pMessage) {
		super(pMessage);
	}
}
