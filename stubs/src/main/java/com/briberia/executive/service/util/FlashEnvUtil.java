// Stands in for the platform's boot flash variables of the card: kept in memory.
package com.briberia.executive.service.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlashEnvUtil {
  private static final Map<String, String> flash = new ConcurrentHashMap<String, String>();

  private FlashEnvUtil() {
  }

  /** The variable, or dflt when it is not set. */
  public static String getFlashProperty(String key, String dflt) {
    String value = flash.get(key);
    return value == null ? dflt : value;
  }

  public static void setFlashProperty(String key, String value) {
    flash.put(key, value);
  }
}
