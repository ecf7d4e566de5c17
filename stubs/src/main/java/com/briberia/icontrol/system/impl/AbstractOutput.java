// Stands in for the platform's system graph: base of an output port; tells the graph when its source changes.
package com.briberia.icontrol.system.impl;

import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.SystemGraph;

public abstract class AbstractOutput implements Output {
  private final Equipment equipment;
  private final String id;
  private String label;

  public AbstractOutput(Equipment equipment, String id) {
    this.equipment = equipment;
    this.id = id;
  }

  public String getID() {
    return id;
  }

  public Equipment getEquipment() {
    return equipment;
  }

  public int getOutputNo() {
    int end = id.length();
    int start = end;
    while (start > 0 && Character.isDigit(id.charAt(start - 1))) {
      start--;
    }
    return start == end ? -1 : Integer.parseInt(id.substring(start, end));
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /** An output that follows its source by itself, without being routed. */
  public boolean isAutoUpdateOutput() {
    return true;
  }

  public void propagateSourceChangedEvent() {
    SystemGraph graph = equipment instanceof AbstractEquipment ? ((AbstractEquipment) equipment).getSystemGraph() : null;
    if (graph != null) {
      graph.fireSourceChanged(this);
    }
  }

  public String getFriendlyName() {
    return equipment.getFriendlyName() + "/" + id;
  }

  @Override
  public String toString() {
    return equipment.getUUID() + "/" + id;
  }
}
