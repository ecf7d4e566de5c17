// Stands in for the platform's layout bean: a layout of the displays of one room.
package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.Bean;

public class MultiHeadLayoutBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String roomUUID;
  private String actions;

  /** The UUID of the room that holds the layout (stored as the attribute roomUUID, column roomuuid). */
  public String getRoomUUID() {
    return roomUUID;
  }

  public void setRoomUUID(String roomUUID) {
    this.roomUUID = roomUUID;
  }

  /** The names of the layout's actions, separated by spaces. */
  public String getActions() {
    return actions;
  }

  public void setActions(String actions) {
    this.actions = actions;
  }
}
