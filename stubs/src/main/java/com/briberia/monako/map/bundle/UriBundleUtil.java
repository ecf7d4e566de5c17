// Stands in for the platform's map of the frame's signals: the URI of signal n of a type, from the settings.
package com.briberia.monako.map.bundle;

public class UriBundleUtil {
  /** Settings: PREFIX + type + ".count" (number of signals) and ".uri" (URI with %d for the signal number). */
  public static final String PREFIX = "com.briberia.monako.map.bundle.UriBundleUtil.";

  public enum UriType {
    VIDEO_INPUT, HEAD
  }

  private static UriBundleUtil instance;

  public static synchronized UriBundleUtil getInstance() {
    if (instance == null) {
      instance = new UriBundleUtil();
    }
    return instance;
  }

  /** Forgets the instance, so that the next one reads the settings again. */
  public static synchronized void reset() {
    instance = null;
  }

  public int getCount(UriType type) {
    return Integer.parseInt(System.getProperty(PREFIX + type + ".count", "0"));
  }

  /** The URI of the signal (1 … count), or null when the type has no URI setting. */
  public String getUri(UriType type, int signalNumber) {
    String pattern = System.getProperty(PREFIX + type + ".uri");
    return pattern == null ? null : String.format(pattern, signalNumber);
  }
}
