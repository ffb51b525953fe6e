/*
 * Contract that turns a raw response string into an instance of the requested response class.
 */
package com.vellelia.dee.api.mapping;

import com.vellelia.dee.api.ApiException;

public interface Converter {
    /**
     * 实现响应的解析
     */
    public Object toResponse(String rsp,Class responseClass) throws ApiException;
}
