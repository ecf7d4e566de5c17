// Stands in for the platform's channel bean: a named set of items, one URI a level; stored with its items as indexed XML attributes.
package com.briberia.monako.data.bean.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.briberia.monako.data.bean.Bean;

public class ChannelBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String nameUri;
  private String pathUri;
  private boolean template;
  private final List<ChannelItemBean> channelItems = new ArrayList<ChannelItemBean>();

  public String getNameUri() {
    return nameUri;
  }

  public void setNameUri(String nameUri) {
    this.nameUri = nameUri;
  }

  public String getPathUri() {
    return pathUri;
  }

  public void setPathUri(String pathUri) {
    this.pathUri = pathUri;
  }

  public boolean isTemplate() {
    return template;
  }

  public void setTemplate(boolean template) {
    this.template = template;
  }

  /** The items in the order they were added. */
  public List<ChannelItemBean> getChannelItems() {
    return channelItems;
  }

  public void addChannelItem(ChannelItemBean item) {
    channelItems.add(item);
  }

  /** The first item of the level, or null. */
  public ChannelItemBean getChannelItem(String levelId) {
    for (ChannelItemBean item : channelItems) {
      if (item.getLevelId() != null && item.getLevelId().equals(levelId)) {
        return item;
      }
    }
    return null;
  }

  /** Each item i as the attributes item{i}Level and item{i}Value. */
  @Override
  protected void writeAttributes(Map<String, String> attributes) {
    super.writeAttributes(attributes);
    for (int i = 0; i < channelItems.size(); i++) {
      attributes.put("item" + i + "Level", channelItems.get(i).getLevelId());
      attributes.put("item" + i + "Value", channelItems.get(i).getValue());
    }
  }

  @Override
  protected void readAttributes(Map<String, String> attributes) {
    super.readAttributes(attributes);
    for (int i = 0; attributes.containsKey("item" + i + "Level"); i++) {
      channelItems.add(new ChannelItemBean(attributes.get("item" + i + "Level"), attributes.get("item" + i + "Value")));
    }
  }
}
