/*
 * Converts a message payload to or from JSON text, depending on the direction flag. When direction
 * is true, the payload is serialized with JSONUtil. When it is false, text is read from an
 * InputStream, byte array, String or File and parsed into a Map or a List by fromJsonToObject.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * json解析
 *
 */
public class JsonTransformer implements DeeTransformer {

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws RuntimeException {

        // direction and toMap are unboxed directly, so both must be present as Booleans; encoding
        // is used only when decoding bytes, streams or files.
        boolean direction = (boolean) properties.get("direction");
        boolean toMap = (boolean) properties.get("toMap");
        String encoding = (String) properties.get("encoding");
        Object payload = message.getPayload();
        if (payload != null) {
        	try {
        		if (direction) {
        			return JSONUtil.toJson(payload);
        		} else {
        			if (payload instanceof InputStream) {
        				// try-with-resources closes the payload stream once it has been read, so
        				// the stream cannot be consumed again later.
        				try(InputStream is = (InputStream) payload) {
        					String jsonStr = IOUtils.toString(is, encoding);
        					return fromJsonToObject(jsonStr, toMap);
        				}
        			}

        			if (payload instanceof byte[]) {
        				String jsonStr = new String((byte[]) payload, encoding);
        				return fromJsonToObject(jsonStr, toMap);
        			}

        			if (payload instanceof String) {
        				return fromJsonToObject((String) payload, toMap);
        			}

        			if (payload instanceof File) {
        				String jsonStr = FileUtils.readFileToString((File) payload, encoding);
        				return fromJsonToObject(jsonStr, toMap);
        			}

                    throw new RuntimeException("JsonTransformer只支持数据类型为[String],[File],[InputStream]或者[byte数组]的数据，不支持数据类型为[" + payload.getClass().getName() + "]");
                }
			} catch (Exception e) {
				// Every failure inside is caught here, including the unsupported-type exception
				// above, so callers see only this message, and the original cause is not attached.
				throw new RuntimeException("json序列化异常!!!");
			}
        }

        // Reached only when the payload is null.
        throw new RuntimeException("当前消息Payload内容为空");
    }

    @SuppressWarnings("unchecked")
    private Object fromJsonToObject(String jsonStr, boolean toMap) {
        // toMap true gives a Map result; otherwise the text is parsed as a List.
        if (toMap) {
            return JSONUtil.fromJsonToMap(jsonStr);
        } else {
            return JSONUtil.fromJson(jsonStr, List.class);
        }
    }

}
