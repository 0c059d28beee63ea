package com.a.a.a;

/**
 * Argument and null checks (checkArgument, checkNotNull) for the bundled Optional and its users.
 */
public final class a_2 {
  private a_2() {
  }

  /** checkArgument: throws IllegalArgumentException when expression is false. */
  public static void a(boolean expression, Object errorMessage) {
    if (!expression) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
  }

  /** checkNotNull. */
  public static <T> T a(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /** checkNotNull with a message. */
  public static <T> T a(T reference, Object errorMessage) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }
}
