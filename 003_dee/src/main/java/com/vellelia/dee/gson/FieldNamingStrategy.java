package com.vellelia.dee.gson;

import java.lang.reflect.Field;

/**
 * A mechanism for providing custom field naming in Gson. This allows the client code to translate
 * field names into a particular convention.
 */
public interface FieldNamingStrategy {

  /**
   * Translates a field name into the JSON field name.
   *
   * @param f the field object that we are translating
   * @return the translated field name.
   */
  public String translateName(Field f);
}
