package com.vellelia.dee.gson.internal;

import com.vellelia.dee.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Internal-only APIs that are available to trusted classes in other GSON artifacts. This interface
 * should not be referenced by code outside the GSON artifact.
 */
public abstract class JsonReaderInternalAccess {
  public static JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
