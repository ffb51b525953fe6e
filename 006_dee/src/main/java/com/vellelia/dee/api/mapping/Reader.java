package com.vellelia.dee.api.mapping;

import com.vellelia.dee.api.ApiException;

import java.util.List;

/**
 * 源内容读取器，支持JSON、XML等
 */
public interface Reader {

    /** 判断当前元素是否具有返回数据的字段 */
    public boolean hasReturnField(Object obj);
    /**
     * 取基本类型的数据
     */
    public Object getPrimitiveObject(Object obj);

    /**
     * 获取一个对象,或具体类
     * @param obj 源对象
     * @param clz 目标类
     */
    public Object getObject(Object obj,Class<?> clz) throws ApiException;

    /**
     * @param obj 源对象
     * @param key 对应源数据集合元素Key，如果状态是JSONArray,Key为index(int)
     */
    public List<?> getListObjects(Object obj,Object key,Class<?> clz) throws ApiException;

}
