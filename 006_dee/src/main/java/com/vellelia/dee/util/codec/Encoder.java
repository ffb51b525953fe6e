/*
 * Generic encoding contract from any object, failing with EncoderException.
 */
package com.vellelia.dee.util.codec;

public abstract interface Encoder {

	public abstract Object encode(Object source) throws EncoderException;
}
