package com.google.firebase.platforminfo;

public final class e_2 {
  /**
   * Only NoClassDefFoundError is caught; any other error reaches the caller.
   */
  public static String a() {
    // Returns null when the version class is missing at runtime.
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
