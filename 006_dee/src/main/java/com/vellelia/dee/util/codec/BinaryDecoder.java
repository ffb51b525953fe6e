/*
 * Decoder variant that maps a byte array to a decoded byte array.
 */
package com.vellelia.dee.util.codec;

public abstract interface BinaryDecoder
		extends
			Decoder {

	public abstract byte[] decode(byte[] bytes)
			throws DecoderException;
}
