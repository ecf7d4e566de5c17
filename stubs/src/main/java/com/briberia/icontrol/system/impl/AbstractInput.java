// Stands in for the platform's system graph: base of an input port.
package com.briberia.icontrol.system.impl;

import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.Input;

public abstract class AbstractInput extends AbstractPort implements Input {
  private boolean internalPort;

  public AbstractInput(Equipment equipment, String id) {
    super(equipment, id);
  }

  /** An internal port is not cabled to the outside. */
  public boolean isInternalPort() {
    return internalPort;
  }

  public void setInternalPort(boolean internalPort) {
    this.internalPort = internalPort;
  }
}
