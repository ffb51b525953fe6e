package com.vellelia.dee.gson;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method.
 *
 * @see JsonSerializer
 * 
 */
public interface JsonSerializationContext {

  /**
   * Invokes default serialization on the specified object.
   * @param src the object that needs to be serialized.
   * @return a tree of {@link JsonElement}s corresponding to the serialized form of {@code src}
   *
   */
  public JsonElement serialize(Object src);

  /**
   * Invokes default serialization on the specified object passing the specified generic type
   * information.
   * 
   * @param src the object that needs to be serialized.
   * @param typeOfSrc The actual type (fully genericized version) of the source object.
   * @return a tree of {@link JsonElement}s corresponding to the serialized form of {@code src}
   *
   */
  public JsonElement serialize(Object src, Type typeOfSrc);
}
