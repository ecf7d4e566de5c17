// Stands in for the platform's system graph: base of an input port.
package com.briberia.icontrol.system.impl;

import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.Input;

public abstract class AbstractInput implements Input {
  private final Equipment equipment;
  private final String id;
  private String label;
  private boolean internalPort;

  public AbstractInput(Equipment equipment, String id) {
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

  /** An internal port is not cabled to the outside. */
  public boolean isInternalPort() {
    return internalPort;
  }

  public void setInternalPort(boolean internalPort) {
    this.internalPort = internalPort;
  }

  public String getFriendlyName() {
    return equipment.getFriendlyName() + "/" + id;
  }

  @Override
  public String toString() {
    return equipment.getUUID() + "/" + id;
  }
}
