/*
 * Renders payloads through one FreeMarker template file, exposing the payload to the template as
 * `freeMarkerData`. A List payload becomes one rendered String. A Map payload becomes a List with
 * one entry per map key: each holds that key's rendered value as a UTF-8 byte stream, a render
 * timestamp, the key as `subDir` and an MD5 digest of the text. Any other payload, or a missing
 * template path, passes through unchanged. `dataToTemplate` reads the template file again for
 * every render, so a call on a Map with three keys opens the file three times.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.himalaya.util.freemarker.FreeMarkerEngine;
import com.vellelia.himalaya.util.io.DigesterHelper;
import com.sun.istack.NotNull;

import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

/**
 * 输入:Map消息 输出:List, 每个元素为map--key:subDir, value:Map的key;
 * key:messageContent, value:InputStream; key:date, value:timestamp; key:uniqueMD5,
 * value:md5 输入:一个List时，整体解析为一个字符串
 * 
 */
@Deprecated
public class JavaToXmlWithFreemarkerTemplateTransformer extends AbstractTransformer {
	@NotNull
	private String freeMarkerTemplatePath;

	@Override
	protected Object doTransform(Object message, String encode) throws TransformerException {
		// With no template path configured, the transformer does nothing and returns the payload
		// as received.
		if (freeMarkerTemplatePath == null)
			return message;
		// if message is a list, send to one method to get String;
		if (message instanceof List) {
			return dataToTemplate(message);
		}
		// if message is a map then put them the subDir type
		else if (message instanceof Map) {
			List list = new ArrayList();
			Map msgMap = (Map) message;
			for (Object key : msgMap.keySet()) {
				Object value = msgMap.get(key);
				String result = dataToTemplate(value);
				// Each rendered entry gets its own map, so the output list always has exactly as
				// many elements as the input map has keys.
				Map transformeredMsg = new HashMap();
				try {
					transformeredMsg.put("messageContent", new ByteArrayInputStream(result.getBytes("UTF-8")));
				} catch (UnsupportedEncodingException e) {
					throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
				} catch (IOException e) {
					throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
				}
				// All four keys are filled for every entry; `uniqueMD5` is computed from the same
				// UTF-8 text that was put into `messageContent`.
				transformeredMsg.put("date", new Timestamp(new Date().getTime()));
				transformeredMsg.put("subDir", key);
				transformeredMsg.put("uniqueMD5", DigesterHelper.getDigester("md5", result, "UTF-8"));
				list.add(transformeredMsg);
			}

			return list;
		} else {
			return message;
		}
	}

	/**
	 * 返回结果为解析后的结果。
	 * 
	 * @param message freemarker数据
	 * @return
	 * @throws TransformerException
	 */
	private String dataToTemplate(Object message) throws TransformerException {
		// The path is resolved as a plain file on each call. A missing file surfaces as a
		// TransformerException, not as a pass-through.
		File file = new File(freeMarkerTemplatePath);
		FreeMarkerEngine engine = new FreeMarkerEngine();
		engine.setModel("freeMarkerData", message);
		String result = null;
		try {
			result = engine.parseString(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		} catch (TemplateException e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
		return result;
	}

	public String getFreeMarkerTemplatePath() {
		return freeMarkerTemplatePath;
	}

	public void setFreeMarkerTemplatePath(String freeMarkerTemplatePath) {
		this.freeMarkerTemplatePath = freeMarkerTemplatePath;
	}

}
