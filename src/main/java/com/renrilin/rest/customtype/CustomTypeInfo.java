/*
 * Pairs a Java type with the type it is stored as, plus the two functions that convert between
 * them. All four parts must be non-null when the object is built. Two instances are equal when
 * they share the same deserialized class, whatever their serialized type or functions. A set or
 * map keyed by them therefore holds at most one entry per deserialized class.
 */
package com.renrilin.rest.customtype;

import java.util.Objects;
import java.util.function.Function;

public class CustomTypeInfo<T, S> {
  private final Class<T> deserializedType;
  private final Class<S> serializedType;

  private final Function<S, T> deserializer;
  private final Function<T, S> serializer;

  public CustomTypeInfo(Class<T> deserializedType,
                        Class<S> serializedType,
                        Function<S, T> deserializer,
                        Function<T, S> serializer) {
    this.deserializedType = Objects.requireNonNull(deserializedType);
    this.serializedType = Objects.requireNonNull(serializedType);
    this.deserializer = Objects.requireNonNull(deserializer);
    this.serializer = Objects.requireNonNull(serializer);
  }

  public Class<T> getDeserializedType() {
    return deserializedType;
  }

  public Class<S> getSerializedType() {
    return serializedType;
  }

  public Function<S, T> getDeserializer() {
    return deserializer;
  }

  public Function<T, S> getSerializer() {
    return serializer;
  }

  /**
   * Hashes the class name rather than the Class object. This stays consistent with equals, because
   * identical classes have identical names.
   */
  @Override
  public int hashCode() {
    return deserializedType.getName().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CustomTypeInfo)) {
      return false;
    }
    CustomTypeInfo<?, ?> other = (CustomTypeInfo<?, ?>) obj;
    return (this.deserializedType == other.deserializedType);
  }
}
