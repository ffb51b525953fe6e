/*
 * Flattens grouped records in the list that ReflectUtil.duplicateObject returns for the payload.
 * For each parent map, each field named in the comma-separated fields property must hold a list of
 * child maps, or a list of lists of maps. Every child becomes a new case-insensitive map that
 * merges the parent's entries with the child's and drops the group field. The resulting rows
 * replace the list's contents, and that list is returned.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.CaseInsensitiveHashMap;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * UnGroup : 反分组操作。
 *         用于将分组对象按指定字段拆分，反分组还原成尚未分组之前的List对象。
 *
 */
public class UnGroup implements DeeTransformer {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        String fields = (String) properties.get("fields");
        String[] unGroupFields = fields.split(",");// 获取需要unGroup打开的依赖对象
        final List<Map<String, Object>> sourceObject = (List) ReflectUtil.duplicateObject(message.getPayload());// 数据源对象
        final List<Map<String, Object>> transfer = new ArrayList();
        
        for (Map<String, Object> m : sourceObject) {
            Object child = null;
            // Each listed field is expanded on its own against the same parent. For example,
            // {id:1, items:[{a:1},{a:2}]} with fields "items" gives {id:1,a:1} and {id:1,a:2}.
            // With two fields, each row still holds the other group field.
            for(String unGroupField:unGroupFields){
                child = m.get(unGroupField); // 当前对象下所有子对象
                if (child instanceof List) {
                    List childList = (List)child;
                    Map<String, Object> newValue = null;//拆分后的一个新值，有多少个值就有多少个newValue迭代生成
                    
                    for (Object o : childList) {
                        if (o instanceof Map) {
                            // 合并父对象与子对象的字段，并去掉分组字段
                            newValue = new CaseInsensitiveHashMap();
                            newValue.putAll(m);
                            // Child entries are put after the parent's, so a child key replaces a
                            // parent key of the same name, ignoring case.
                            newValue.putAll((Map) o);
                            newValue.remove(unGroupField);
                            transfer.add(newValue);
                        } else if (o instanceof List) {
                            List lol = (List) o;
                            for (Object co : lol) {
                                if (co instanceof Map) {
                                    newValue = new CaseInsensitiveHashMap();
                                    newValue.putAll(m);
                                    newValue.putAll((Map) co);
                                    newValue.remove(unGroupField);
                                    transfer.add(newValue);
                                } else {
                                    throw new RuntimeException("UnGroup transformer 消息类型不正确！");
                                }
                            }
                        } else {
                            throw new RuntimeException("UnGroup transformer 消息类型不正确！");
                        }
                    }                   
                } else {
                    // Every listed field must hold a List in every parent, and a missing or null
                    // field also lands here.
                    throw new RuntimeException("UnGroup transformer 消息类型不正确！");
                }
                
            }
        }
        
        // The list is cleared and refilled so the same list object is returned. A parent whose
        // child list is empty contributes no rows.
        sourceObject.clear();
        sourceObject.addAll(transfer);
        return sourceObject;
    }

}
