/*
 * Represents an empty Optional as one shared instance that withType casts to any element type:
 * isPresent is false, get always throws, and or returns the default only when it is non-null.
 */
package com.a.a.b;

import com.google.common.base.Preconditions;

/**
 * The Optional that holds nothing; one shared instance serves every type.
 */
final class Absent extends Optional<Object> {
  static final Absent INSTANCE = new Absent();

  @SuppressWarnings("unchecked")
  static <T> Optional<T> withType() {
    return (Optional<T>) INSTANCE;
  }

  private Absent() {
  }

  @Override
  public boolean isPresent() {
    return false;
  }

  @Override
  public Object get() {
    throw new IllegalStateException("Optional.get() cannot be called on an absent value");
  }

  @Override
  public Object or(Object defaultValue) {
    return Preconditions.checkNotNull(defaultValue, "use Optional.orNull() instead of Optional.or(null)");
  }

  @Override
  public String toString() {
    return "Optional.absent()";
  }

  /**
   * Deserialization would otherwise build a second instance; returning INSTANCE keeps it the only
   * one.
   */
  private Object readResolve() {
    return INSTANCE;
  }
}
