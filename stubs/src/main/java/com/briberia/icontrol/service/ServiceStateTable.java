// Stands in for the platform's service library: the state a service publishes to its proxies, by event code.
package com.briberia.icontrol.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceStateTable {
  private final Map<Integer, Object> table = new LinkedHashMap<Integer, Object>();

  public synchronized void put(int[] eventCodes, Object data) {
    for (int code : eventCodes) {
      table.put(code, data);
    }
  }

  public synchronized void clear() {
    table.clear();
  }

  synchronized Map<Integer, Object> snapshot() {
    return new LinkedHashMap<Integer, Object>(table);
  }
}
