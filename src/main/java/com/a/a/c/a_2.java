package com.a.a.c;

/**
 * String helpers (nullToEmpty, isNullOrEmpty) for the bundled Optional's users.
 */
public final class a_2 {
  private a_2() {
  }

  /** nullToEmpty. */
  public static String a(String string) {
    return string == null ? "" : string;
  }

  /** isNullOrEmpty. */
  public static boolean b(String string) {
    return string == null || string.isEmpty();
  }
}
