// Stands in for the platform's system graph: base of an output port; tells the graph when its source changes.
package com.briberia.icontrol.system.impl;

import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.SystemGraph;

public abstract class AbstractOutput extends AbstractPort implements Output {
  public AbstractOutput(Equipment equipment, String id) {
    super(equipment, id);
  }

  public int getOutputNo() {
    String id = getID();
    int end = id.length();
    int start = end;
    while (start > 0 && Character.isDigit(id.charAt(start - 1))) {
      start--;
    }
    return start == end ? -1 : Integer.parseInt(id.substring(start, end));
  }

  /** An output that follows its source by itself, without being routed. */
  public boolean isAutoUpdateOutput() {
    return true;
  }

  public void propagateSourceChangedEvent() {
    Equipment equipment = getEquipment();
    SystemGraph graph = equipment instanceof AbstractEquipment ? ((AbstractEquipment) equipment).getSystemGraph() : null;
    if (graph != null) {
      graph.fireSourceChanged(this);
    }
  }
}
