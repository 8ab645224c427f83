package com.google.firebase.r;

public final class e_2 {
  /**
   * Only NoClassDefFoundError is caught; any other error reaches the caller.
   */
  public static String a() {
    // Returns null when the version class is missing at runtime.
    try {
      return i.d_2.j.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
