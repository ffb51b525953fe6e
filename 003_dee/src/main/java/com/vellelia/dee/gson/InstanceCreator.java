package com.vellelia.dee.gson;

import java.lang.reflect.Type;

/**
 * An interface that can construct an instance of a class. You may want to write a custom instance
 * creator in the following scenarios:
 * <ul>
 * <li>You are trying to deserialize a class that does not have a default constructor (no-args
 * constructor).</li>
 * <li>You wish to bypass the actual constructor of a class for deserialization.</li>
 * <li>You want to deserialize into an instance of a parameterized type.</li>
 * </ul>
 * 
 */
public interface InstanceCreator<T> {
  /**
   * Gson invokes this call-back method during deserialization when it encounters a field of the
   * specified type.
   * 
   * @param type The parameterized type of T that is used to create
   *        instance.
   *        
   * @return a default instance of type T
   */
  public T createInstance(Type type);
}
