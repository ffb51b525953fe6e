package com.vellelia.dee.gson;

import com.vellelia.dee.gson.reflect.TypeToken;

/**
 * Creates type adapters for a set of related types. Type adapter factories are useful when an
 * adapter's format encompasses a set of related types. For example, an enum factory will create
 * adapters for all enum types.
 *
 * <h3>Choosing a type</h3> A type adapter factory may introspect the requested type to determine if
 * it can create an adapter for that type.
 *
 * <h3>Format</h3> When a type adapter can handle a variety of Java types it should create a format
 * compatible with all of them. In particular, any type adapter should be able to read a JSON value
 * it generates:
 *
 * <pre>   {@code
 *     gson.fromJson(gson.toJson(value, type), type) == value
 * }</pre>
 *
 * And if the type adapter is lenient, it should be able to read variations of that value:
 *
 * <pre>   {@code
 *     gson.fromJson(" " + gson.toJson(value, type) + " ", type) == value
 * }</pre>
 *
 * <h3>Nulls</h3> Type adapters should have well-defined behavior for handling null values. In
 * particular, type adapters should support both reading and writing {@code null} values.
 */
public interface TypeAdapterFactory {
  /**
   * Returns a type adapter for {@code type}, or null if this factory doesn't support {@code type}.
   */
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
