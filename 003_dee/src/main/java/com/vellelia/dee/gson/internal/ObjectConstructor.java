package com.vellelia.dee.gson.internal;

/**
 * A simple object factory that does not accept any parameters for construction.
 */
public interface ObjectConstructor<T> {
  public T construct();
}
