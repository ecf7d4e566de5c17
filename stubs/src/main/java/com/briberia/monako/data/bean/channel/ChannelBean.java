// Stands in for the platform's channel bean: a channel's items by level, stored as item.N.level/item.N.value attributes.
package com.briberia.monako.data.bean.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.briberia.monako.data.bean.Bean;

public class ChannelBean extends Bean {
  private static final long serialVersionUID = 1L;

  private final List<ChannelItemBean> items = new ArrayList<ChannelItemBean>();

  public List<ChannelItemBean> getChannelItems() {
    return items;
  }

  public void addChannelItem(ChannelItemBean item) {
    items.add(item);
  }

  /** The item of the level, null when none. */
  public ChannelItemBean getChannelItem(String levelId) {
    for (ChannelItemBean item : items) {
      if (item.getLevelId().equals(levelId)) {
        return item;
      }
    }
    return null;
  }

  @Override
  protected void writeAttributes(Map<String, String> attributes) {
    super.writeAttributes(attributes);
    for (int i = 0; i < items.size(); i++) {
      attributes.put("item." + i + ".level", items.get(i).getLevelId());
      attributes.put("item." + i + ".value", items.get(i).getValue());
    }
  }

  @Override
  protected void readAttributes(Map<String, String> attributes) {
    super.readAttributes(attributes);
    for (int i = 0; attributes.containsKey("item." + i + ".level"); i++) {
      items.add(new ChannelItemBean(attributes.get("item." + i + ".level"), attributes.get("item." + i + ".value")));
    }
  }
}
