/*
 * Creates one transformer per class name and caches it in a static map, so every caller that names
 * the same class shares one instance.
 */
package com.vellelia.dee.integration;

import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc Transformer工厂类
 *
 */
public class DeeTransformerFactory {

	private static Map<String,DeeTransformer> transformers = new ConcurrentHashMap<String, DeeTransformer>();
	
	public static DeeTransformer getDeeTransformer(String transformerClass) throws Exception{
		//transformerClass不存在，则往Map中添加进去
		if(transformers.get(transformerClass) == null){
			// On a miss, the class is built with its no-argument constructor and cast to
			// DeeTransformer; a class that doesn't implement the interface fails with
			// ClassCastException.
			register(transformerClass, (DeeTransformer)ReflectUtil.classForName(transformerClass).newInstance());
		}
		
		return transformers.get(transformerClass);
	}
	
	private static void register(String transformerClass,DeeTransformer transformer){
		transformers.put(transformerClass, transformer);
	}
}
