package com.vellelia.dee.gson;

/**
 * A strategy definition that is used to decide whether a field or a top-level class should be
 * serialized or deserialized as part of the JSON output/input.
 * 
 */
public interface ExclusionStrategy {
  /**
   * Returns {@code true} if the field should be skipped; {@code false} otherwise.
   *
   * @param f the field to check
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * Returns {@code true} if the class should be skipped; {@code false} otherwise.
   *
   * @param clazz the class to check
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
