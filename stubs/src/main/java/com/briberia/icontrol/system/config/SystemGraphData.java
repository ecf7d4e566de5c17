// Stands in for the platform's system graph: its equipment and links, written as XML.
package com.briberia.icontrol.system.config;

import static com.briberia.icontrol.routers.configurator.ConfigXml.a;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Read back by SystemGraphConfigParser. */
public class SystemGraphData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<EquipmentData> equipment = new ArrayList<EquipmentData>();
  private final List<LinkData> links = new ArrayList<LinkData>();

  public List<EquipmentData> getEquipment() {
    return equipment;
  }

  public List<LinkData> getLinks() {
    return links;
  }

  public void saveConfig(PrintWriter out) {
    out.println("<SystemGraph>");
    for (EquipmentData item : equipment) {
      out.println("  <Equipment" + a("uuid", item.getUUID()) + a("type", item.getType()) + ">");
      for (Map.Entry<String, String> p : item.getProperties().entrySet()) {
        out.println("    <Property" + a("key", p.getKey()) + a("value", p.getValue()) + "/>");
      }
      out.println("  </Equipment>");
    }
    for (LinkData link : links) {
      out.println("  <Link" + a("fromEquipment", link.getFromEquipment()) + a("output", link.getOutput())
          + a("toEquipment", link.getToEquipment()) + a("input", link.getInput()) + "/>");
    }
    out.println("</SystemGraph>");
    out.flush();
  }
}
