// Stands in for the platform's system graph: the equipment of the frame and the links from outputs to inputs.
package com.briberia.icontrol.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.system.config.EquipmentData;
import com.briberia.icontrol.system.config.LinkData;
import com.briberia.icontrol.system.config.SystemGraphData;
import com.briberia.icontrol.system.impl.AbstractEquipment;

public class SystemGraph {
  private static final Log log = LogFactory.getLog(SystemGraph.class);

  /** Told when the input routed to an output changes. */
  public interface SourceChangedListener {
    void sourceChanged(Output output);
  }

  private final Map<String, Equipment> equipment = new LinkedHashMap<String, Equipment>();
  private final List<LinkData> links = new ArrayList<LinkData>();
  private final List<SourceChangedListener> listeners = new CopyOnWriteArrayList<SourceChangedListener>();

  /** Equipment of a kind no factory makes is left out and logged. */
  public static SystemGraph createSystemGraph(SystemGraphData data) {
    SystemGraph graph = new SystemGraph();
    for (EquipmentData item : data.getEquipment()) {
      Equipment made = EquipmentFactoryManager.createEquipment(item);
      if (made == null) {
        log.warn("No factory makes equipment " + item.getUUID() + " of type " + item.getType());
      } else {
        graph.addEquipment(made);
      }
    }
    graph.links.addAll(data.getLinks());
    return graph;
  }

  public synchronized Equipment getEquipment(String id) {
    return equipment.get(id);
  }

  public synchronized Collection<Equipment> getEquipments() {
    return new ArrayList<Equipment>(equipment.values());
  }

  public synchronized void addEquipment(Equipment item) {
    equipment.put(item.getUUID(), item);
    if (item instanceof AbstractEquipment) {
      ((AbstractEquipment) item).setSystemGraph(this);
    }
  }

  public synchronized List<LinkData> getLinks() {
    return new ArrayList<LinkData>(links);
  }

  /** The graph as data: its equipment and links. */
  public synchronized SystemGraphData getSystemGraphData() {
    SystemGraphData data = new SystemGraphData();
    for (Equipment item : equipment.values()) {
      data.getEquipment().add(item.getEquipmentData());
    }
    data.getLinks().addAll(links);
    return data;
  }

  public void addSourceChangedListener(SourceChangedListener listener) {
    listeners.add(listener);
  }

  public void removeSourceChangedListener(SourceChangedListener listener) {
    listeners.remove(listener);
  }

  public void fireSourceChanged(Output output) {
    for (SourceChangedListener listener : listeners) {
      listener.sourceChanged(output);
    }
  }
}
