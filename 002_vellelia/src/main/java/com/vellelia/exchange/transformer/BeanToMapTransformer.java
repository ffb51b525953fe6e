/*
 * Converts a JavaBean, a list of beans, or the data held by a DataImportTransformerContext into
 * maps keyed by property name. It recurses into nested beans and lists. beanToMap reads each
 * get-prefixed method declared on the bean's class, and listBeanToMap applies it to every list
 * element. For a context, the data is replaced in place and the same context object is returned.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.dee.mule.dataimport.DataImportTransformerContext;
import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class BeanToMapTransformer extends AbstractTransformer {
	/**
	 * Getter names that never become map entries, compared by exact name in filterMethod.
	 */
	private final List filterMethodNames = new ArrayList() {
		{
			add("getClass");
			add("getMetaClass");
			add("getProperty");
		}
	};

	private boolean isFilterNullFields = false;

	@Override
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		if (src instanceof DataImportTransformerContext) {
			if (((DataImportTransformerContext) src).getData() instanceof List) {
				((DataImportTransformerContext) src).setData(listBeanToMap((List) ((DataImportTransformerContext) src).getData()));
			} else {
				((DataImportTransformerContext) src).setData(beanToMap(((DataImportTransformerContext) src).getData()));
			}

			return src;
		}

		if (src instanceof List) {
			return listBeanToMap((List) src);
		} else {
			return beanToMap(src);
		}

	}

	private List listBeanToMap(List beans) {
		List<Map> beanMap = new ArrayList<Map>();
		for (int i = 0; i < beans.size(); i++) {

			Object bean = beans.get(i);
			beanMap.add(beanToMap(bean));
		}
		return beanMap;
	}

	private Map beanToMap(Object bean) {
		// getDeclaredMethods returns only the methods declared by the bean's own class, so getters
		// inherited from a superclass are not read.
		Method[] methods = bean.getClass().getDeclaredMethods();
		Map beanMap = new CaseInsensitiveHashMap();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (method.getName().startsWith("get") && filterMethod(method.getName())) {
				// Drops "get" and lower-cases the next letter: "getUserName" gives "userName", and
				// "getURL" gives "uRL".
				String fieldName = method.getName().substring(3, 4).toLowerCase()
						+ method.getName().substring(4);
				Object fieldValue = ReflectUtil.callMethod(bean, method.getName(), null);
				// When isFilterNullFields is false, a null value is stored as a null entry,
				// because isSimpleType treats null as simple.
				if (isFilterNullFields && fieldValue == null) {
					continue;
				}
				if (!(fieldValue instanceof List)) {
					if (isSimpleType(fieldValue)) {
						beanMap.put(fieldName, fieldValue);
					} else {
						// Any other object is converted recursively into its own nested map.
						beanMap.put(fieldName, beanToMap(fieldValue));
					}
				} else {
					// Each element of a list value goes through beanToMap, so list elements are
					// always treated as beans.
					List beans = listBeanToMap((List) fieldValue);
					beanMap.put(fieldName, beans);
				}
			}

		}
		return beanMap;
	}

	/**
	 * Null, boxed numbers, BigDecimal, Character, String, Boolean, Byte, dates and Maps are kept
	 * as they are.
	 */
	private boolean isSimpleType(Object data) {
		if (data == null) {
			return true;
		}
		if (data instanceof Integer) {
			return true;
		} else if (data instanceof Double) {
			return true;
		} else if (data instanceof String) {
			return true;
		} else if (data instanceof Float) {
			return true;
		} else if (data instanceof Date) {
			return true;
		} else if (data instanceof java.sql.Date) {
			return true;
		} else if (data instanceof java.util.Date) {
			return true;
		} else if (data instanceof Timestamp) {
			return true;
		} else if (data instanceof Map) {
			return true;
		} else if (data instanceof Byte) {
			return true;
		} else if (data instanceof Boolean) {
			return true;
		} else if (data instanceof Long) {
			return true;
		} else if (data instanceof Short) {
			return true;
		} else if (data instanceof java.math.BigDecimal) {
			return true;
		} else if (data instanceof Character) {
			return true;
		}

		// Any other type, such as a custom bean, makes beanMap convert the value recursively.
		return false;
	}

	private boolean filterMethod(String methodName) {
		if (!filterMethodNames.contains(methodName)) {
			return true;
		}
		return false;
	}

	public boolean isFilterNullFields() {
		return isFilterNullFields;
	}

	public void setFilterNullFields(boolean isFilterNullFields) {
		this.isFilterNullFields = isFilterNullFields;
	}

}
