/*
 * Optional case holding a value; equality and hashing follow the stored reference.
 */
package com.a.a.b;

import com.google.common.base.Preconditions;

final class Present<T> extends Optional<T> {
  private final T reference;

  /**
   * Stores without a null check; Optional.of checks first and fromNullable passes only non-null
   * values.
   */
  Present(T reference) {
    this.reference = reference;
  }

  @Override
  public boolean isPresent() {
    return true;
  }

  @Override
  public T get() {
    return reference;
  }

  @Override
  public T or(T defaultValue) {
    // A null default is rejected with NullPointerException even though it would never be returned.
    Preconditions.checkNotNull(defaultValue, "use Optional.orNull() instead of Optional.or(null)");
    return reference;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof Present) {
      Present<?> other = (Present<?>) object;
      return reference.equals(other.reference);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return 0x598df91c + reference.hashCode();
  }

  @Override
  public String toString() {
    return "Optional.of(" + reference + ")";
  }
}
