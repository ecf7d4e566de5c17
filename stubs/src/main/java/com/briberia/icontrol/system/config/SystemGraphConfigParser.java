// Stands in for the platform's system graph: reads the XML that SystemGraphData writes.
package com.briberia.icontrol.system.config;

import static com.briberia.icontrol.routers.configurator.ConfigXml.attr;
import static com.briberia.icontrol.routers.configurator.ConfigXml.children;

import java.io.Reader;

import org.w3c.dom.Element;

import com.briberia.icontrol.routers.configurator.ConfigXml;

public class SystemGraphConfigParser {
  private SystemGraphData data;

  public void doParse(Reader in) throws Exception {
    Element root = ConfigXml.parse(in);
    if (!root.getTagName().equals("SystemGraph")) {
      throw new IllegalArgumentException("Not a system graph: " + root.getTagName());
    }
    SystemGraphData parsed = new SystemGraphData();
    for (Element e : children(root, "Equipment")) {
      EquipmentData item = new EquipmentData(attr(e, "uuid"), attr(e, "type"));
      for (Element p : children(e, "Property")) {
        item.setProperty(attr(p, "key"), attr(p, "value"));
      }
      parsed.getEquipment().add(item);
    }
    for (Element l : children(root, "Link")) {
      parsed.getLinks().add(new LinkData(attr(l, "fromEquipment"), attr(l, "output"), attr(l, "toEquipment"),
          attr(l, "input")));
    }
    data = parsed;
  }

  public SystemGraphData getSystemGraphData() {
    return data;
  }
}
