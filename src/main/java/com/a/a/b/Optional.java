/*
 * Wraps a maybe-missing reference; the factories pick Absent or Present, and the package-private
 * constructor keeps subclasses in this package.
 */
package com.a.a.b;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public abstract class Optional<T> implements Serializable {
  public static <T> Optional<T> absent() {
    return Absent.withType();
  }

  /**
   * Fails fast with NullPointerException on null; fromNullable maps null to absent instead.
   */
  public static <T> Optional<T> of(T reference) {
    return new Present(Preconditions.checkNotNull(reference));
  }

  public static <T> Optional<T> fromNullable(T nullableReference) {
    return nullableReference == null ? absent() : new Present(nullableReference);
  }

  Optional() {
  }

  public abstract boolean isPresent();

  public abstract T get();

  public abstract T or(T defaultValue);

}
