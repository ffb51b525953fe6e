/*
 * Defines a run-time-retained parameter annotation carrying a required name string and an optional
 * description that defaults to empty.
 */
package com.vellelia.dee.integration.web.controller.util.jetty9parametersextract;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.PARAMETER)
public @interface Name {

	String value();
	
	String description() default "";
}
