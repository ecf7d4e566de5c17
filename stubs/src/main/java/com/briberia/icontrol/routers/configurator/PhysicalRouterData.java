// Stands in for the platform's router library: the configuration of a physical router (a device on a port).
package com.briberia.icontrol.routers.configurator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class PhysicalRouterData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String driver;
  private final String portType;
  private final Map<String, String> portProperties = new TreeMap<String, String>();
  private final Collection<PhysicalLevelData> levels = new ArrayList<PhysicalLevelData>();

  public PhysicalRouterData(String name, String driver, String portType) {
    this.name = name;
    this.driver = driver;
    this.portType = portType;
  }

  public String getName() {
    return name;
  }

  public String getDriver() {
    return driver;
  }

  /** "serial" or "tcp". */
  public String getPortType() {
    return portType;
  }

  public Map<String, String> getPortProperties() {
    return portProperties;
  }

  public void setPortProperty(String key, String value) {
    portProperties.put(key, value);
  }

  public Collection<PhysicalLevelData> getLevels() {
    return levels;
  }
}
