/*
 * Mule transformer that hands String payloads to ObjectEncodingHelper.fromXStream and returns its
 * result.
 */
package com.vellelia.exchange.transformer.codec;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class EncodingFromXStreamTransformer extends AbstractTransformer {
	@Override
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		if (src instanceof String) {
			return ObjectEncodingHelper.fromXStream((String) src);
		}
		// Non-String payloads, null included, come back unchanged.
		return src;
	}
}
