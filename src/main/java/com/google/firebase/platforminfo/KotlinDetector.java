package com.google.firebase.platforminfo;

public final class KotlinDetector {
  /**
   * Only NoClassDefFoundError is caught; any other error reaches the caller.
   */
  public static String detectVersion() {
    // Returns null when the version class is missing at runtime.
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
