/*
 * URL-encodes or decodes the payload text with the configured encoding, depending on the boolean
 * encoder property. byte[] and InputStream payloads are first decoded to a String with that
 * encoding, and any other payload is cast to String. Every failure is replaced by a
 * RuntimeException with a fixed message that does not carry the cause.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.EnDeCodeUtil;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class URLEnDecoderTransformer implements DeeTransformer {

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		String encoding = (String) properties.get("encoding");
		// The encoder property must be present, because unboxing a missing value throws before the
		// try block is reached.
		boolean encoder = ((Boolean)properties.get("encoder")).booleanValue();
		Object payload = message.getPayload();
		String data;
		
		try{
			if (payload instanceof byte[]) {
				data =  new String((byte[]) payload,encoding);
			} else if (payload instanceof InputStream) {
                try (final InputStream is = (InputStream)payload) {
                	data = IOUtils.toString(is, encoding);
                }
            }else {
                data = (String) payload;
            }
			if(encoder) {
				return EnDeCodeUtil.encode(data, encoding);
			}else {
				return EnDeCodeUtil.decode(data, encoding);
			}
		}catch(Exception e) {
			throw new RuntimeException("URLEnDecoderTransformer fail!");
		}
	}

}
