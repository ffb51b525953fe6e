package com.vellelia.dee.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that indicates this member should be serialized to JSON with the provided name value
 * as its field name.
 *
 * @see com.vellelia.dee.gson.FieldNamingStrategy
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SerializedName {

  /**
   * Returns the desired name of the field when it is serialized.
   */
  String value();
}
