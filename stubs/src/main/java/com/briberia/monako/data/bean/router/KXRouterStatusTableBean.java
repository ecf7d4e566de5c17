// Stands in for the platform's bean of the KX router's routes: per output (destination), the input (source) routed to it.
package com.briberia.monako.data.bean.router;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.briberia.monako.data.bean.Bean;

/** Stored as one output.N = input attribute an output. */
public class KXRouterStatusTableBean extends Bean {
  private static final long serialVersionUID = 1L;

  private final Map<Integer, Integer> statuses = new TreeMap<Integer, Integer>();

  public KXRouterStatusTableBean() {
    setUUID("KXRouterStatusTableBean");
  }

  public synchronized Set<Integer> getOutputIds() {
    return new TreeSet<Integer>(statuses.keySet());
  }

  /** The input routed to the output, -1 for none. */
  public synchronized int getStatus(int outputId) {
    Integer input = statuses.get(outputId);
    return input == null ? -1 : input;
  }

  public synchronized void setStatus(int outputId, int inputId) {
    statuses.put(outputId, inputId);
  }

  public synchronized void clear() {
    statuses.clear();
  }

  @Override
  protected synchronized void writeAttributes(Map<String, String> attributes) {
    super.writeAttributes(attributes);
    for (Map.Entry<Integer, Integer> status : statuses.entrySet()) {
      attributes.put("output." + status.getKey(), String.valueOf(status.getValue()));
    }
  }

  @Override
  protected synchronized void readAttributes(Map<String, String> attributes) {
    super.readAttributes(attributes);
    statuses.clear();
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      if (attribute.getKey().startsWith("output.")) {
        statuses.put(Integer.valueOf(attribute.getKey().substring(7)), Integer.valueOf(attribute.getValue()));
      }
    }
  }
}
