// Stands in for the platform's room as the display server gives it: its heads and the layout it shows.
package com.briberia.monako.data;

import com.briberia.monako.data.bean.head.HeadBean;

import java.util.List;

public class Room {
  private final String uuid;
  private final List<HeadBean> heads;
  private final String currentLayoutUrl;

  public Room(String uuid, List<HeadBean> heads, String currentLayoutUrl) {
    this.uuid = uuid;
    this.heads = heads;
    this.currentLayoutUrl = currentLayoutUrl;
  }

  public String getUUID() {
    return uuid;
  }

  public List<HeadBean> getHeads() {
    return heads;
  }

  /** The bean URL of the layout the room showed when it was looked up, or null. */
  public String getCurrentLayoutUrl() {
    return currentLayoutUrl;
  }
}
