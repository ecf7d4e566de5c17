// Stands in for the platform's router library: a port (input or output) of an equipment of the system graph.
package com.briberia.icontrol.routers.configurator;

import java.io.Serializable;

public class PhysicalPortData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String equipmentUID;
  private final String portID;

  public PhysicalPortData(String equipmentUID, String portID) {
    this.equipmentUID = equipmentUID;
    this.portID = portID;
  }

  public String getEquipmentUID() {
    return equipmentUID;
  }

  public String getPortID() {
    return portID;
  }
}
