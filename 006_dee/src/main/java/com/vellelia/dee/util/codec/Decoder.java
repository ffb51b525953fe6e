/*
 * Generic decoding contract from any object, failing with DecoderException.
 */
package com.vellelia.dee.util.codec;

public abstract interface Decoder {

	public abstract Object decode(Object source) throws DecoderException;
}
