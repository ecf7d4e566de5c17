// Stands in for the platform's channel item: the URI a channel shows on one level.
package com.briberia.monako.data.bean.channel;

import java.io.Serializable;

public class ChannelItemBean implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String levelId;
  private String value;

  public ChannelItemBean(String levelId, String value) {
    this.levelId = levelId;
    this.value = value;
  }

  public String getLevelId() {
    return levelId;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
