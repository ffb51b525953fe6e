/*
 * Reads a File payload fully into a String using the charset named in the properties; any other
 * payload type is rejected.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.springframework.util.FileCopyUtils;

public class FileToStringTransformer implements DeeTransformer {

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		Object payload = message.getPayload();

		if (!(payload instanceof File))
			throw new RuntimeException("消息类型不是File类型！");

		// A missing charset becomes the text null, which InputStreamReader rejects as an unknown
		// charset name.
		String charset = String.valueOf(properties.get("charset"));
		Reader in = new BufferedReader(new InputStreamReader(new FileInputStream((File) payload), charset));
		// copyToString reads to the end and closes the reader.
		return FileCopyUtils.copyToString(in);
	}

}
