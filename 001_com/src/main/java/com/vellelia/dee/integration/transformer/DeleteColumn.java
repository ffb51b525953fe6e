/*
 * Removes the named keys from every map in a List payload and returns the altered list. It works
 * on the copy returned by ReflectUtil.duplicateObject.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.List;
import java.util.Map;

/**
 * 删除ListMap指定的元素
 * <p>
 * fields:逗号分隔
 * </p>
 */
public class DeleteColumn implements DeeTransformer {

    @SuppressWarnings("unchecked")
    @Override
    public Object execute(final MessageProxy message, final Map<String, Object> properties) throws Throwable {
        final String fields = (String)properties.get("fields");
        final List<Map<String, Object>> targetList = (List<Map<String, Object>>)ReflectUtil.duplicateObject(message.getPayload());
        // Names are split on commas without trimming, so "a, b" removes the keys "a" and " b".
        final String[] fs = fields.split(",");
        for (final Map<String, Object> m : targetList) {
            for (final String field : fs) {
                m.remove(field);
            }
        }

        return targetList;
    }
}
