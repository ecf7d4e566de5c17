// Stands in for the platform's layout bean: a layout of the displays of one room.
package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.Bean;

public class MultiHeadLayoutBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String roomUUID;

  /** The UUID of the room that holds the layout (stored as the attribute roomUUID, column roomuuid). */
  public String getRoomUUID() {
    return roomUUID;
  }

  public void setRoomUUID(String roomUUID) {
    this.roomUUID = roomUUID;
  }
}
