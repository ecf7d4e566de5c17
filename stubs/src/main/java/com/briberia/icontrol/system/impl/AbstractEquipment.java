// Stands in for the platform's system graph: base of an equipment, knowing the graph it is in.
package com.briberia.icontrol.system.impl;

import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.SystemGraph;

public abstract class AbstractEquipment implements Equipment {
  private final String uuid;
  private boolean enabled;
  private SystemGraph systemGraph;

  public AbstractEquipment(String uuid) {
    this.uuid = uuid;
  }

  public String getUUID() {
    return uuid;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public SystemGraph getSystemGraph() {
    return systemGraph;
  }

  public void setSystemGraph(SystemGraph systemGraph) {
    this.systemGraph = systemGraph;
  }
}
