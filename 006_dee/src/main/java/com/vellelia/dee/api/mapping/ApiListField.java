/*
 * Declares a field-only alias annotation for List-typed fields, kept at runtime so reflection can
 * read its value.
 */
package com.vellelia.dee.api.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ApiListField {
    /**
     * 这个注解使用于List字段与API返回的参数字段名称不一致时使用，别名，字段的名称。
     */
    public String value() default ""; 

}
