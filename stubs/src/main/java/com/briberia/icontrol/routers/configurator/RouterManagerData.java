// Stands in for the platform's router library: the configuration of the router manager, written as XML.
package com.briberia.icontrol.routers.configurator;

import static com.briberia.icontrol.routers.configurator.ConfigXml.a;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.briberia.icontrol.routers.exceptions.RouterException;

/** Read back by StaticRouterConfigParser. */
public class RouterManagerData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String routerManagerName;
  private final Map frameTypes = new TreeMap();
  private Collection drivers = new ArrayList();
  private Collection redundancyDrivers = new ArrayList();
  private final Collection<PhysicalRouterData> physicalRouters = new ArrayList<PhysicalRouterData>();
  private final Collection<LogicalRouterData> logicalRouters = new ArrayList<LogicalRouterData>();

  public RouterManagerData(String name) {
    this.routerManagerName = name;
  }

  /** A copy holding the same routers. */
  protected RouterManagerData(RouterManagerData data) {
    this(data.routerManagerName);
    frameTypes.putAll(data.frameTypes);
    drivers = data.drivers;
    redundancyDrivers = data.redundancyDrivers;
    physicalRouters.addAll(data.physicalRouters);
    logicalRouters.addAll(data.logicalRouters);
  }

  public String getRouterManagerName() {
    return routerManagerName;
  }

  /** Frame type by frame name. */
  public Map getFrameTypes() {
    return frameTypes;
  }

  public Collection getDrivers() {
    return drivers;
  }

  public void setDrivers(Collection drivers) {
    this.drivers = drivers;
  }

  public Collection getRedundancyDrivers() {
    return redundancyDrivers;
  }

  public void setRedundancyDrivers(Collection redundancyDrivers) {
    this.redundancyDrivers = redundancyDrivers;
  }

  public Collection<PhysicalRouterData> getPhysicalRouters() {
    return physicalRouters;
  }

  public Collection<LogicalRouterData> getLogicalRouters() {
    return logicalRouters;
  }

  /** Logical routers need distinct IDs and names, physical levels distinct IDs. */
  public void checkValidity() throws RouterException {
    Set<Object> seen = new HashSet<Object>();
    for (LogicalRouterData router : logicalRouters) {
      if (!seen.add(router.getRouterId()) || !seen.add(router.getName())) {
        throw new RouterException("Logical router " + router.getName() + " (" + router.getRouterId()
            + ") is defined twice");
      }
    }
    seen.clear();
    for (PhysicalRouterData router : physicalRouters) {
      for (PhysicalLevelData level : router.getLevels()) {
        if (!seen.add(level.getLevelId())) {
          throw new RouterException("Physical level " + level.getLevelId() + " is defined twice");
        }
      }
    }
  }

  public void saveConfig(String fileName) throws IOException {
    try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
      saveConfig(out);
    }
  }

  public void saveConfig(PrintWriter out) {
    out.println("<RouterManager" + a("name", routerManagerName) + ">");
    for (Object e : frameTypes.entrySet()) {
      Map.Entry frame = (Map.Entry) e;
      out.println("  <FrameType" + a("frame", frame.getKey()) + a("type", frame.getValue()) + "/>");
    }
    for (PhysicalRouterData router : physicalRouters) {
      out.println("  <PhysicalRouter" + a("name", router.getName()) + a("driver", router.getDriver())
          + a("portType", router.getPortType()) + ">");
      for (Map.Entry<String, String> p : router.getPortProperties().entrySet()) {
        out.println("    <Property" + a("key", p.getKey()) + a("value", p.getValue()) + "/>");
      }
      for (PhysicalLevelData level : router.getLevels()) {
        out.println("    <Level" + a("id", level.getLevelId()) + a("inputs", level.getInputs())
            + a("outputs", level.getOutputs()) + "/>");
      }
      out.println("  </PhysicalRouter>");
    }
    for (LogicalRouterData router : logicalRouters) {
      out.println("  <LogicalRouter" + a("id", router.getRouterId()) + a("name", router.getName())
          + a("class", router.getClassName()) + a("sources", router.getSources())
          + a("destinations", router.getDestinations()) + ">");
      for (LogicalLevelData level : router.getLevels()) {
        out.println("    <Level" + a("id", level.getLevelId()) + a("label", level.getLabel())
            + a("enabled", level.isEnabled()) + a("equipments", String.join(",", level.getEquipmentUUIDs())) + ">");
        savePorts(out, "Source", level.getSourceLabels(), level.getSourceAliases(), level.getSourceMappings());
        savePorts(out, "Dest", level.getDestLabels(), level.getDestAliases(), level.getDestMappings());
        out.println("    </Level>");
      }
      out.println("  </LogicalRouter>");
    }
    out.println("</RouterManager>");
    out.flush();
  }

  private static void savePorts(PrintWriter out, String tag, String[] labels, String[][] aliases,
      PhysicalPortData[] mappings) {
    for (int no = 0; no < labels.length; no++) {
      PhysicalPortData port = no < mappings.length ? mappings[no] : null;
      StringBuilder line = new StringBuilder("      <").append(tag).append(a("no", no)).append(a("label", labels[no]));
      if (port != null) {
        line.append(a("equipment", port.getEquipmentUID())).append(a("port", port.getPortID()));
      }
      String[] names = no < aliases.length && aliases[no] != null ? aliases[no] : new String[0];
      if (names.length == 0) {
        out.println(line.append("/>"));
        continue;
      }
      out.println(line.append(">"));
      for (String alias : names) {
        out.println("        <Alias" + a("name", alias) + "/>");
      }
      out.println("      </" + tag + ">");
    }
  }
}
