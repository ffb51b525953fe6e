/*
 * Renders payload data through a FreeMarker template that arrives URL-encoded in the
 * freeMarkerTemplate property. A List payload is rendered once and the resulting string is
 * returned. For a Map payload, each value is rendered separately and wrapped in a case-insensitive
 * map that holds the original key and the output as a byte stream in the configured encoding;
 * these maps are returned as a list in the map's iteration order. Any other payload type is
 * rejected.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.CaseInsensitiveHashMap;
import com.vellelia.himalaya.util.freemarker.FreeMarkerEngine;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.UnsupportedDataTypeException;

/**
 * @desc 将list或者map根据模板产生新的xml
 *
 */
public class CollectionToXmlWithFreemarkerTemplateTransformer implements DeeTransformer{

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties)
			throws Throwable {
		
		String freeMarkerTemplate = (String)properties.get("freeMarkerTemplate");
		// encoding is used only for Map payloads, when each rendered string is turned into bytes.
		String encoding = (String)properties.get("encoding");
		
		//原始数据
		Object payload = message.getPayload();
		
		if(freeMarkerTemplate == null){
			throw new RuntimeException("[freeMarkerTemplate] 参数不为空");
		}
		
		if(payload instanceof List){
			return dataToTemplate(payload,freeMarkerTemplate);
			
		}else if(payload instanceof Map){
			List list = new ArrayList();
			
			Map msgMap = (Map)payload;
			
			Iterator it = msgMap.keySet().iterator();
			while(it.hasNext()){
				Object key = it.next();
				Object value = msgMap.get(key);
				String result = dataToTemplate(value,freeMarkerTemplate);
				Map transformeredMsg = new CaseInsensitiveHashMap();
				transformeredMsg.put("xml", new ByteArrayInputStream(result.getBytes(encoding)));
				transformeredMsg.put("key", key);
				
				list.add(transformeredMsg);
			}
			
			return list;
		}else{
			throw new UnsupportedDataTypeException("[CollectionToXmlWithFreemarkerTemplateTransformer] 不支持数据类型为 ["+payload.getClass()+"] 的数据,当前transformer只支持 List 或者 Map类型的数据");
		}
	}

	
	/**
	 * 通过模板方式解析函数
	 * @param message
	 * @param freeMarkerTemplate
	 * @return
	 * @throws Exception
	 */
	public String dataToTemplate(Object message,String freeMarkerTemplate) throws Exception{
		FreeMarkerEngine engine = new FreeMarkerEngine();
		// Templates reach the data as freeMarkerData and can use cdataStart and cdataEnd to wrap
		// text in CDATA sections.
		engine.setModel("freeMarkerData", message);
		
		engine.setModel("cdataStart", "<![CDATA[");
		engine.setModel("cdataEnd", "]]>");
		
		// The template is URL-decoded as UTF-8 on every call, so a "+" in the property becomes a
		// space and "%3C" becomes "<".
		String result = engine.parseString(URLDecoder.decode(freeMarkerTemplate,"UTF-8"));
		
		return result;
	}
	
}
