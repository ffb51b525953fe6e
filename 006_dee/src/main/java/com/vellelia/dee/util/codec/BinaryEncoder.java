/*
 * Encoder variant that maps a byte array to an encoded byte array.
 */
package com.vellelia.dee.util.codec;

public abstract interface BinaryEncoder
		extends
			Encoder {

	public abstract byte[] encode(byte[] bytes)
			throws EncoderException;
}
