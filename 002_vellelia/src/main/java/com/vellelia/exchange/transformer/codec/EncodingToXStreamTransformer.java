/*
 * Mule transformer that hands Serializable payloads to ObjectEncodingHelper.toXStream and returns
 * its result.
 */
package com.vellelia.exchange.transformer.codec;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class EncodingToXStreamTransformer extends AbstractTransformer {

	@Override
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		// String is Serializable, so plain text payloads are encoded as well.
		if (src instanceof Serializable) {
			return ObjectEncodingHelper.toXStream((Serializable) src);
		}
		// Payloads that are not Serializable, and null, are returned as they are.
		return src;
	}
}
