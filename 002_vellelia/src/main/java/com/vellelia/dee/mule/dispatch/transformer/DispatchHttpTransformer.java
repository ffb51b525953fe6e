/*
 * Posts the payload to a configured HTTP URL through one BokeDeePost instance and collects every
 * invokeHttp return string into a list, which replaces the message as the transformer's result. A
 * List payload is split and its elements are sent one at a time in order. Any other payload is
 * sent once. useList wraps each item in a one-element list before ObjectEncodingHelper.toXStream
 * encodes it.
 */
package com.vellelia.dee.mule.dispatch.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

@SuppressWarnings({"rawtypes"})
public class DispatchHttpTransformer extends AbstractMessageTransformer {
	private String httpUrl;
	private Boolean useList = true;

	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		if (message.getPayload() instanceof NullPayload) {
			throw new TransformerException(
					MessageFactory.createStaticMessage((new StringBuilder()).append("当前transformer[").append(getName())
							.append("] 不支持数据类型为[").append(NullPayload.class.getName()).append("]的数据").toString()));
		}
		// One instance serves every request made in this call.
		BokeDeePost bdp = new BokeDeePost();

		List resultList = new ArrayList();
		// Example: payload [a, b] with useList true sends encoded [a] and then [b] and returns
		// [r1, r2], in element order. An empty list makes no request and returns an empty list.
		if (message.getPayload() instanceof List) {
			List payload = (List) message.getPayload();
			for (int i = 0; i < payload.size(); i++) {
				String result = null;
				if (useList) {
					List list = new ArrayList();
					list.add(payload.get(i));
					result = bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) list));
				} else {
					// With useList false, the element itself is encoded, so the receiver gets a
					// bare item instead of a list.
					result = bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) payload.get(i)));
				}
				resultList.add(result);
			}
		} else {
			String result = null;
			if (useList) {
				List list = new ArrayList();
				list.add(message.getPayload());
				result = bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) list));
			} else {
				result = bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) message.getPayload()));
			}
			// Even a single payload yields a one-element list, so callers always get a List back.
			resultList.add(result);
		}
		return resultList;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public Boolean getUseList() {
		return useList;
	}

	public void setUseList(Boolean useList) {
		this.useList = useList;
	}

}
