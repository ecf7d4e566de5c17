// Stands in for the platform's device bean; each property is stored as the attribute "property.<modelId>".
package com.briberia.monako.data.bean.device;

import java.util.Map;

import com.briberia.monako.data.bean.Bean;

public class DeviceBean extends Bean {
  private static final long serialVersionUID = 1L;

  private static final String PREFIX = "property.";

  private final Properties properties = new Properties();

  public Properties getProperties() {
    return properties;
  }

  @Override
  protected void writeAttributes(Map<String, String> attributes) {
    for (Property p : properties.getProperties()) {
      attributes.put(PREFIX + p.getModelId(), p.getValue());
    }
  }

  @Override
  protected void readAttributes(Map<String, String> attributes) {
    for (Map.Entry<String, String> e : attributes.entrySet()) {
      if (e.getKey().startsWith(PREFIX)) {
        properties.getProperties().add(new Property(e.getKey().substring(PREFIX.length()), e.getValue()));
      }
    }
  }
}
