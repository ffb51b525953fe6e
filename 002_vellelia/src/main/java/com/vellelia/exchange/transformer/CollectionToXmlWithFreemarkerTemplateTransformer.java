/*
 * Renders a List or Map message into text with a FreeMarker template, taken either from a file
 * path or from an inline string; one of the two must be set. A List payload is rendered once and
 * returned as a String. A Map payload is rendered once per entry, and each result becomes a small
 * map holding the encoded bytes as a stream under "xml" and the entry key under "key".
 * dataToTemplate does all rendering, and the encoding field governs both reading the template file
 * and encoding the Map results.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.himalaya.util.freemarker.FreeMarkerEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

/**
 * 将List或者Map格式的消息，使用指定的Freemarker模版，转换为xml格式
 */
public class CollectionToXmlWithFreemarkerTemplateTransformer extends
		AbstractTransformer {

	/**
	 * File system path of the template; when set, it takes precedence over freeMarkerTemplate.
	 */
	private String freeMarkerTemplatePath;
	
	/**
	 * Inline template text, URL-decoded as UTF-8 before use, so '+' becomes a space and %XX
	 * sequences become characters.
	 */
	private String freeMarkerTemplate;
	
	// 编码，默认为UTF-8
	private String encoding = "UTF-8";

	@Override
	public Object doTransform(Object obj, String enc) throws TransformerException {
		// Checked before the payload type, so a transformer with neither template set fails even
		// for unsupported input.
		if(freeMarkerTemplatePath == null && freeMarkerTemplate == null){
			throw new TransformerException(
					MessageFactory.createStaticMessage("[freeMarkerTemplate] 或者 [freeMarkerTemplatePath] 必须有一个参数不为空"
							+ ".[TransformerName:" + getName() + "]"));
		}
		
		if (obj instanceof List) {
			return dataToTemplate(obj);
		}
		if (obj instanceof Map) {
			List list = new ArrayList();
			Object key = null;
			Object value = null;
			Map msgMap = (Map) obj;
			// One output map per entry, in the iteration order of the incoming map; a map with
			// three entries yields a list of three maps.
			for (Iterator it = msgMap.keySet().iterator(); it.hasNext();) {
				key = it.next();
				value = msgMap.get(key);
				String result = dataToTemplate(value);
				Map transformeredMsg = new CaseInsensitiveHashMap();
				try {
					// The rendered text is turned into bytes with the configured encoding, so
					// consumers receive a stream rather than a String.
					transformeredMsg.put("xml", new ByteArrayInputStream(result.getBytes(encoding)));
					transformeredMsg.put("key", key);
				} catch (UnsupportedEncodingException e) {
					throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
				} catch (IOException e) {
					throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
				}
				list.add(transformeredMsg);
			}
			return list;
		}
		throw new TransformerException(MessageFactory.createStaticMessage("不支持数据类型为["+obj.getClass()+"]的数据,当前transformer只支持 List 或者 Map类型的数据"
				+ ".[TransformerName:" + getName() + "]"));
	}
	
	/**
	 * 将List或者Map格式的消息，使用指定的Freemarker模版，转换为xml格式
	 * @param msgData List或者Map格式的消息
	 * @return 转换后的字符串
	 * @throws TransformerException
	 */
	public String dataToTemplate(Object msgData) throws TransformerException {
		String result = null;
		try {
			// A fresh engine is built on every call and given three model entries: the data itself
			// and the CDATA open and close markers, which templates can use to wrap text without
			// writing them literally.
			FreeMarkerEngine fme = new FreeMarkerEngine();
			fme.setModel("freeMarkerData", msgData);
			fme.setModel("cdataStart", "<![CDATA[");
	    	fme.setModel("cdataEnd", "]]>");
			
			if(freeMarkerTemplatePath != null){
				File file = new File(freeMarkerTemplatePath);
				result = fme.parseString(new FileInputStream(file), encoding);
			}else{
				result = fme.parseString(URLDecoder.decode(freeMarkerTemplate, "UTF-8"));
			}
			return result;
		} catch (Exception e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage() + ".[TransformerName:" + getName() + "]"), e);
		}
	}
	
	/**
	 * Renders an inline template that formats freeMarkerData.date with a date pattern, against a
	 * map holding the current Timestamp, and prints the resulting text.
	 */
	public static void main(String[] args){
		CollectionToXmlWithFreemarkerTemplateTransformer trans = new CollectionToXmlWithFreemarkerTemplateTransformer();
		trans.setFreeMarkerTemplate("${freeMarkerData.date?string(\"yyyy-MM-dd HH:mm:ss\")}");
		Map data = new HashMap();
		data.put("date", new Timestamp(System.currentTimeMillis()));
		try {
			System.out.println(trans.dataToTemplate(data));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	public String getFreeMarkerTemplatePath() {
		return freeMarkerTemplatePath;
	}

	public void setFreeMarkerTemplatePath(String freeMarkerTemplatePath) {
		this.freeMarkerTemplatePath = freeMarkerTemplatePath;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getFreeMarkerTemplate() {
		return freeMarkerTemplate;
	}

	public void setFreeMarkerTemplate(String freeMarkerTemplate) {
		this.freeMarkerTemplate = freeMarkerTemplate;
	}

}
