// Stands in for the platform's router table: the UID of each router by name, stored as router.N.name/router.N.uid attributes.
package com.briberia.monako.data.bean.router;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.briberia.monako.data.bean.Bean;

public class RouterUIDTableBean extends Bean {
  private static final long serialVersionUID = 1L;

  private final List<RouterUIDTableEntryBean> entries = new ArrayList<RouterUIDTableEntryBean>();

  public List<RouterUIDTableEntryBean> getEntries() {
    return entries;
  }

  /** The entry of the router, null when none. */
  public RouterUIDTableEntryBean findRouterTableEntryUsingRouterName(String routerName) {
    for (RouterUIDTableEntryBean entry : entries) {
      if (entry.getRouterName().equals(routerName)) {
        return entry;
      }
    }
    return null;
  }

  @Override
  protected void writeAttributes(Map<String, String> attributes) {
    super.writeAttributes(attributes);
    for (int i = 0; i < entries.size(); i++) {
      attributes.put("router." + i + ".name", entries.get(i).getRouterName());
      attributes.put("router." + i + ".uid", entries.get(i).getUID());
    }
  }

  @Override
  protected void readAttributes(Map<String, String> attributes) {
    super.readAttributes(attributes);
    for (int i = 0; attributes.containsKey("router." + i + ".name"); i++) {
      entries.add(new RouterUIDTableEntryBean(attributes.get("router." + i + ".name"),
          attributes.get("router." + i + ".uid")));
    }
  }
}
