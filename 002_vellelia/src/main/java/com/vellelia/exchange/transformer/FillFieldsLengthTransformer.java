/*
 * Pads or cuts configured fields of Map records to a fixed byte length. It accepts either a List
 * of maps, or a Map whose values are maps or lists of maps. Records are changed in place and the
 * same object is returned.
 */
package com.vellelia.exchange.transformer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class FillFieldsLengthTransformer extends AbstractTransformer {

	// 字段的最大长度
	private Map fields = new HashMap();

	@Override
	public Object doTransform(Object obj, String arg1) throws TransformerException {
		if(fields == null || fields.isEmpty()){
			return obj;
		}
		if(obj instanceof List){
			for(int i=0;i<((List)obj).size();i++){
				if(((List)obj).get(i) instanceof Map){
					Map map = (Map)((List)obj).get(i);
					fillField(map);
				}
			}
			return obj;
		}else if(obj instanceof Map){
			Object key = null;
			Object value = null;
			for(Iterator it=((Map)obj).keySet().iterator(); it.hasNext();){
				key = it.next();
				value = ((Map)obj).get(key);
				if(value instanceof Map){
					fillField((Map)value);
				}else if(value instanceof List){
					for(int i=0;i<((List)value).size();i++){
						if(((List)value).get(i) instanceof Map){
							fillField((Map)((List)value).get(i));
						}
					}
				}
			}
			return obj;
		}
		return obj;
	}
	
	/**
	 * 根据配置把字段补齐或者截取
	 * @param map
	 */
	private void fillField(Map map){
		String field = null;
		Integer maxSize = null;
		String charV = null;
		String sValue = null;
		Object value = null;
		String newValue = "";
		Integer size = 0;
		int misSize;
		for(Iterator it = fields.keySet().iterator(); it.hasNext();){
			field = (String)it.next();
			// Each configured length is read through String.valueOf and Integer.valueOf, so
			// numbers and numeric strings both work and anything else throws
			// NumberFormatException.
			maxSize = Integer.valueOf((String.valueOf((fields.get(field)))));
			
			// Missing or null fields are left untouched; any other value is replaced by its padded
			// or cut string form.
			value = map.get(field);
			if(value != null){
				sValue = String.valueOf(value);
				newValue = "";
				size = 0;
				for(int i=0;i < sValue.length();i++){
					charV = sValue.substring(i, i+1);
					// Length is counted in bytes of the platform default charset, one character at
					// a time. With limit 4 under UTF-8, "中文" keeps only "中" (3 bytes) and gets one
					// trailing space, while "ab" with limit 5 becomes "ab" followed by three
					// spaces.
					size = size + charV.getBytes().length;
					if(size > maxSize){
						size = size - charV.getBytes().length;
						break;
					}
					newValue = newValue + charV;
				}
				misSize = maxSize - size;
				if(misSize > 0){
					for(int j=0;j<misSize;j++){
						newValue = newValue + " ";
					}
				}
				map.put(field, newValue);
			}
 		}
	}
	

	public Map getFields() {
		return fields;
	}

	public void setFields(Map fields) {
		this.fields = fields;
	}
}
