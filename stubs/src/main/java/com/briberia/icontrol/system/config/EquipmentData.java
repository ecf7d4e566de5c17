// Stands in for the platform's system graph: what the graph keeps of an equipment (its kind, UUID and settings).
package com.briberia.icontrol.system.config;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class EquipmentData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String uuid;
  private final String type;
  private final Map<String, String> properties = new TreeMap<String, String>();

  public EquipmentData(String uuid, String type) {
    this.uuid = uuid;
    this.type = type;
  }

  public String getUUID() {
    return uuid;
  }

  public String getType() {
    return type;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperty(String key, Object value) {
    properties.put(key, String.valueOf(value));
  }

  public int getIntProperty(String key, int fallback) {
    String value = properties.get(key);
    return value == null ? fallback : Integer.parseInt(value);
  }
}
