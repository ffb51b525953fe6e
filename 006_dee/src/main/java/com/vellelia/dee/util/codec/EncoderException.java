/*
 * Checked exception for encoding failures, built from a message only.
 */
package com.vellelia.dee.util.codec;

public class EncoderException extends Exception {

	private static final long serialVersionUID = 639276068312354225L;

	public EncoderException(String pMessage) {
		super(pMessage);
	}
}
