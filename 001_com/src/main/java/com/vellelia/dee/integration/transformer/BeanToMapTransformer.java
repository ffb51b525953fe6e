/*
 * Converts a message payload into maps built from its getter methods. execute sends a List or
 * Object[] to listBeanToMap and any other payload to beanToMap. beanToMap calls each getter
 * declared on the bean's class and stores the result under a derived field name. Nested beans,
 * lists and arrays recurse through the same two methods, and isSimpleType decides which values are
 * stored unchanged. The isFilterNullFields flag is passed down every recursive call, so null
 * dropping applies at every nesting level.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.CaseInsensitiveHashMap;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @desc 将Bean（或Bean的List、数组）转成不区分大小写的Map，bean中的字段如果也是bean，同样递归转换；简单类型保持原值
 * 
 */
public class BeanToMapTransformer implements DeeTransformer{
	
	//不解析的方法
	private final List filterMethodNames = new ArrayList(){
		{
			// Excluding getClass stops the Class object itself from being treated as a nested bean
			// and expanded.
			add("getClass");
			add("getMetaClass");
			add("getProperty");
		}
	};

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties)
			throws Throwable {
		
		// Read once here and handed to every recursive call.
		boolean isFilterNullFields = (Boolean)properties.get("isFilterNullFields");
		
		Object src = message.getPayload();
		
		//List
		if(src instanceof List){
			return listBeanToMap((List)src,isFilterNullFields);
		//Object[]
		}else if(src instanceof Object[]){
			return listBeanToMap(Arrays.asList((Object[])src),isFilterNullFields);
		//普通对象
		}else{
			return beanToMap(src,isFilterNullFields);
		}
	}

	
	/**
	 * bean列表转成map列表，简单类型保持原值
	 * @param beans
	 * @return
	 */
	private List listBeanToMap(List beans,boolean isFilterNullFields){
		List beanMap = new ArrayList();
		
		for(int i=0; i<beans.size(); i++){
			Object bean = beans.get(i);
			// Null elements count as simple, so they stay in the list even when isFilterNullFields
			// is true.
			if(isSimpleType(bean)){
				beanMap.add(bean);
			}else{
				beanMap.add(beanToMap(bean,isFilterNullFields));
			}
			
		}
		
		return beanMap;
	}
	
	/**
	 * bean转成map
	 * @param bean
	 * @return
	 */
	private Map beanToMap(Object bean,boolean isFilterNullFields){
		
		// getDeclaredMethods returns only methods declared on the bean's own class, not inherited
		// getters.
		Method[] methods = bean.getClass().getDeclaredMethods();
		Map beanMap = new CaseInsensitiveHashMap();
		
		for(int i=0; i<methods.length; i++){
			// Field names drop the get prefix and lower-case the next letter: getUserName becomes
			// userName.
			Method method = methods[i];
			
			//get方法全部解析
			if(method.getName().startsWith("get") && filterMethod(method.getName())){
				//字段名称
				String fieldName = method.getName().substring(3, 4).toLowerCase() + method.getName().substring(4);
				
				Object fieldValue = ReflectUtil.callMethod(bean, method.getName(), null);
				
				//过滤掉空字段
				if(!isFilterNullFields || fieldValue != null){
					//列表
					if(fieldValue instanceof List){
						List beans = listBeanToMap((List)fieldValue,isFilterNullFields);
						beanMap.put(fieldName, beans);
					//数组
					}else if(fieldValue instanceof Object[]){
						// Arrays are converted the same way as lists, so both end up as Lists in
						// the map.
						List beans = listBeanToMap(Arrays.asList((Object[])fieldValue),isFilterNullFields);
						beanMap.put(fieldName, beans);
					}else if(isSimpleType(fieldValue)){
						// Maps are simple here, so a Map value is stored as is and its contents
						// are not converted.
						beanMap.put(fieldName, fieldValue);
					}else{
						beanMap.put(fieldName, beanToMap(fieldValue,isFilterNullFields));
					}
				}
				
			}
		}
		
		return beanMap;
	}
	
	
	/**
	 * 是否为简单类型
	 * @param data
	 * @return
	 */
	private boolean isSimpleType(Object data){
		if(data == null){
			return true;
		}
		if(data instanceof Integer){
			return true;
		}
		if(data instanceof Double){
			return true;
		}
		if(data instanceof String){
			return true;
		}
		if(data instanceof Float){
			return true;
		}
		if(data instanceof Date){
			return true;
		}
		if(data instanceof java.sql.Date){
			return true;
		}
		if(data instanceof Date){
			return true;
		}
		if(data instanceof Timestamp){
			return true;
		}
		if(data instanceof Map){
			return true;
		}
		if(data instanceof Byte){
			return true;
		}	
		if(data instanceof Boolean){
			return true;
		}	
		if(data instanceof Long){
			return true;
		}	
		if(data instanceof BigDecimal){
			return true;
		}	
		if(data instanceof Short){
			return true;
		}
		if(data instanceof Character){
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * 过滤某一方法
	 * @param methodName
	 * @return
	 */
	private boolean filterMethod(String methodName){
		// Returns true when the method should be kept, that is, when its name is not in
		// filterMethodNames.
		if(!filterMethodNames.contains(methodName)){
			return true;
		}
		
		return false;
	}
}
