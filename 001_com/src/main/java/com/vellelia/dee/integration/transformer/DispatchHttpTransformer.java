/*
 * Posts a message payload to one HTTP endpoint and collects the replies. A List payload is posted
 * element by element in order, and anything else is posted once. Each body is the XStream text
 * from ObjectEncodingHelper.toXStream, sent through BokeDeePost.invokeHttp.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.http.BokeDeePost;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DispatchHttpTransformer implements DeeTransformer{

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		
		String httpUrl = (String)properties.get("httpUrl");
		Boolean useList = (Boolean) properties.get("useList");
		
		// A null payload is refused before any request is made.
		if(message.getPayload() == null){
        	throw new RuntimeException("当前transformer[" + this.getClass().getName() + "] 不支持数据类型为[null]的数据");
        }
		BokeDeePost bdp = new BokeDeePost();
		List resultList = new ArrayList();
		// The returned list holds one reply string per posted body, so a three-element payload
		// yields three replies in the same order.
		if(message.getPayload() instanceof java.util.List){
			List payload = (List)message.getPayload();
			for(int i = 0 ;i < payload.size(); i++){
				String result = null;
				// With useList each element is wrapped in a one-element list before encoding, so
				// the receiver gets a list instead of a bare object.
				if(useList){
					List list = new ArrayList();
					list.add(payload.get(i));
					result = bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) list));
				}else{
					result = bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable)payload.get(i)));
				}
					
				resultList.add(result);
			}
		}else{
			String result = null;
			if(useList){
				List list = new ArrayList();
				list.add(message.getPayload());
				result = bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) list));
			}else{
				result = bdp.invokeHttp(httpUrl,ObjectEncodingHelper.toXStream((Serializable)message.getPayload()));
			}
			resultList.add(result);
		}
		return resultList;
	}

}
