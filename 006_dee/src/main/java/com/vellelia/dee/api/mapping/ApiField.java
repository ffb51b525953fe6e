/*
 * Declares a field-only annotation kept at runtime, so code that reads fields by reflection can
 * see the alias it carries.
 */
package com.vellelia.dee.api.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ApiField {

    /**
     * 这个注解使用于字段与API返回的参数字段名称不一致时使用，别名，字段的名称。
     */
    public String value() default "";
}
