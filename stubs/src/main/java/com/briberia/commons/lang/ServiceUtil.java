// Stands in for the platform's service helpers.
package com.briberia.commons.lang;

import java.util.HashMap;
import java.util.Map;

public final class ServiceUtil {
  private ServiceUtil() {
  }

  /** Turns "key=value" start arguments into a map; an argument without '=' maps to "". */
  public static Map convertStartParam(String[] args) {
    Map<String, String> params = new HashMap<String, String>();
    if (args == null) {
      return params;
    }
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (eq < 0) {
        params.put(arg.trim(), "");
      } else {
        params.put(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
      }
    }
    return params;
  }
}
