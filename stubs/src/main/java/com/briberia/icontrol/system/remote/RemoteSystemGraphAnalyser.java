// Stands in for the platform's system graph analyser: answers from the router manager's graph and logical routers.
package com.briberia.icontrol.system.remote;

import java.util.ArrayList;
import java.util.List;

import com.briberia.icontrol.routers.common.service.LogicalLevel;
import com.briberia.icontrol.routers.common.service.LogicalRouterImpl;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.SystemGraph;
import com.briberia.icontrol.system.config.LinkData;

public class RemoteSystemGraphAnalyser implements RemoteSystemGraphAnalyserMBean {
  public static final String MBEAN_NAME = "com.briberia.icontrol.system.remote:name=RemoteSystemGraphAnalyser";

  private final RouterManager manager;

  public RemoteSystemGraphAnalyser(RouterManager manager) {
    this.manager = manager;
  }

  public PhysicalPort[] getConnectedPorts(PhysicalPort port) {
    List<PhysicalPort> found = new ArrayList<PhysicalPort>();
    SystemGraph graph = manager.getSystemGraph();
    if (graph != null) {
      for (LinkData link : graph.getLinks()) {
        if (port.getType() == PhysicalPort.INPUT && link.getToEquipment().equals(port.getEquipmentUID())
            && link.getInput().equals(port.getPortID())) {
          found.add(new PhysicalPort(PhysicalPort.OUTPUT, link.getFromEquipment(), link.getOutput()));
        } else if (port.getType() == PhysicalPort.OUTPUT && link.getFromEquipment().equals(port.getEquipmentUID())
            && link.getOutput().equals(port.getPortID())) {
          found.add(new PhysicalPort(PhysicalPort.INPUT, link.getToEquipment(), link.getInput()));
        }
      }
    }
    return found.toArray(new PhysicalPort[0]);
  }

  public LogicalPort getLogicalPort(PhysicalPort port) {
    for (LogicalRouterImpl router : manager.getLogicalRouters()) {
      for (LogicalLevel level : router.getLogicalLevels()) {
        int count = port.getType() == PhysicalPort.OUTPUT ? level.getNumberOfDestinations() : level.getNumberOfSources();
        for (int no = 0; no < count; no++) {
          if (port.getType() == PhysicalPort.OUTPUT ? matches(level.getLDestMapping(no), port)
              : matches(level.getLSourceMapping(no), port)) {
            return new LogicalPort(router.getRouterName(), level.getLevelId(), no);
          }
        }
      }
    }
    return null;
  }

  private static boolean matches(Output output, PhysicalPort port) {
    return output != null && output.getEquipment().getUUID().equals(port.getEquipmentUID())
        && output.getID().equals(port.getPortID());
  }

  private static boolean matches(Input input, PhysicalPort port) {
    return input != null && input.getEquipment().getUUID().equals(port.getEquipmentUID())
        && input.getID().equals(port.getPortID());
  }
}
