package com.vellelia.dee.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
 * method.
 *
 * @see JsonDeserializer
 * 
 */
public interface JsonDeserializationContext {

  /**
   * Invokes default deserialization on the specified object. It should never be
   * invoked on the element received as a parameter of the
   * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method.
   * Doing so will result in an infinite loop since Gson will in turn call back
   * the custom deserializer.
   * @param <T> The type of the deserialized object.
   * @param json The parse tree that needs to deserialized.
   * @param typeOfT The type of the deserialized object.
   * @return The deserialized object.
   * @throws JsonParseException if the parse tree does not contain expected data.
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
