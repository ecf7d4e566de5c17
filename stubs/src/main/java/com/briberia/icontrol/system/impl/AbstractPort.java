// Stands in for the platform's system graph: base of a port (input or output) of an equipment.
package com.briberia.icontrol.system.impl;

import com.briberia.icontrol.system.Equipment;

public abstract class AbstractPort {
  private final Equipment equipment;
  private final String id;
  private String label;

  protected AbstractPort(Equipment equipment, String id) {
    this.equipment = equipment;
    this.id = id;
  }

  public String getID() {
    return id;
  }

  public Equipment getEquipment() {
    return equipment;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getFriendlyName() {
    return equipment.getFriendlyName() + "/" + id;
  }

  @Override
  public String toString() {
    return equipment.getUUID() + "/" + id;
  }
}
