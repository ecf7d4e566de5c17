// Stands in for the platform's router library: reads the configuration XML that RouterManagerData writes.
package com.briberia.icontrol.routers.common.config;

import static com.briberia.icontrol.routers.configurator.ConfigXml.attr;
import static com.briberia.icontrol.routers.configurator.ConfigXml.children;
import static com.briberia.icontrol.routers.configurator.ConfigXml.intAttr;

import java.io.Reader;
import java.util.List;

import org.w3c.dom.Element;

import com.briberia.icontrol.routers.configurator.ConfigXml;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.PhysicalLevelData;
import com.briberia.icontrol.routers.configurator.PhysicalPortData;
import com.briberia.icontrol.routers.configurator.PhysicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;

public class StaticRouterConfigParser {
  private RouterManagerData data;

  public void doParse(Reader in) throws Exception {
    Element root = ConfigXml.parse(in);
    if (!root.getTagName().equals("RouterManager")) {
      throw new IllegalArgumentException("Not a router configuration: " + root.getTagName());
    }
    RouterManagerData parsed = new RouterManagerData(attr(root, "name"));
    for (Element frame : children(root, "FrameType")) {
      parsed.getFrameTypes().put(attr(frame, "frame"), attr(frame, "type"));
    }
    for (Element p : children(root, "PhysicalRouter")) {
      PhysicalRouterData router = new PhysicalRouterData(attr(p, "name"), attr(p, "driver"), attr(p, "portType"));
      for (Element prop : children(p, "Property")) {
        router.setPortProperty(attr(prop, "key"), attr(prop, "value"));
      }
      for (Element level : children(p, "Level")) {
        router.getLevels().add(new PhysicalLevelData(intAttr(level, "id", 0), intAttr(level, "inputs", 0),
            intAttr(level, "outputs", 0)));
      }
      parsed.getPhysicalRouters().add(router);
    }
    for (Element l : children(root, "LogicalRouter")) {
      LogicalRouterData router = new LogicalRouterData(intAttr(l, "id", -1), attr(l, "name"), attr(l, "class"),
          intAttr(l, "sources", 0), intAttr(l, "destinations", 0));
      for (Element lv : children(l, "Level")) {
        LogicalLevelData level = new LogicalLevelData(intAttr(lv, "id", 0), router.getSources(),
            router.getDestinations());
        level.setLabel(attr(lv, "label"));
        level.setEnabled(!"false".equals(attr(lv, "enabled")));
        String equipments = attr(lv, "equipments");
        level.setEquipmentUUIDs(equipments == null || equipments.isEmpty() ? new String[0] : equipments.split(","));
        level.setSourceMappings(readPorts(children(lv, "Source"), level.getSourceLabels(), level.getSourceAliases()));
        level.setDestMappings(readPorts(children(lv, "Dest"), level.getDestLabels(), level.getDestAliases()));
        router.getLevels().add(level);
      }
      parsed.getLogicalRouters().add(router);
    }
    data = parsed;
  }

  /** Fills labels and aliases; the mappings are returned only when every port has one. */
  private static PhysicalPortData[] readPorts(List<Element> ports, String[] labels, String[][] aliases) {
    PhysicalPortData[] mappings = new PhysicalPortData[labels.length];
    int mapped = 0;
    for (Element port : ports) {
      int no = intAttr(port, "no", -1);
      if (no < 0 || no >= labels.length) {
        continue;
      }
      labels[no] = attr(port, "label");
      List<Element> names = children(port, "Alias");
      aliases[no] = new String[names.size()];
      for (int i = 0; i < names.size(); i++) {
        aliases[no][i] = attr(names.get(i), "name");
      }
      if (attr(port, "equipment") != null) {
        mappings[no] = new PhysicalPortData(attr(port, "equipment"), attr(port, "port"));
        mapped++;
      }
    }
    return mapped == labels.length ? mappings : new PhysicalPortData[0];
  }

  public RouterManagerData getRouterManagerData() {
    return data;
  }
}
