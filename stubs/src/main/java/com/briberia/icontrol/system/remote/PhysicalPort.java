// Stands in for the platform's system graph: a port of an equipment, as a JMX argument.
package com.briberia.icontrol.system.remote;

import java.io.Serializable;

public class PhysicalPort implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final int OUTPUT = 0;
  public static final int INPUT = 1;

  private final int type;
  private final String equipmentUID;
  private final String portID;

  /** type: INPUT or OUTPUT. */
  public PhysicalPort(int type, String equipmentUID, String portID) {
    this.type = type;
    this.equipmentUID = equipmentUID;
    this.portID = portID;
  }

  public int getType() {
    return type;
  }

  public String getEquipmentUID() {
    return equipmentUID;
  }

  public String getPortID() {
    return portID;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PhysicalPort && ((PhysicalPort) o).type == type
        && ((PhysicalPort) o).equipmentUID.equals(equipmentUID) && ((PhysicalPort) o).portID.equals(portID);
  }

  @Override
  public int hashCode() {
    return equipmentUID.hashCode() * 31 + portID.hashCode();
  }

  @Override
  public String toString() {
    return (type == INPUT ? "in " : "out ") + equipmentUID + "/" + portID;
  }
}
