// Stands in for the display server's rooms manager MBean.
package com.briberia.adapter.vroom.server.mbeans;

import java.util.Collection;

public interface RoomsManagerMBean {
  String MBEAN_NAME = "com.briberia.adapter.vroom:type=RoomsManager";

  /** The UUID of the room of the short name, or null. */
  String lookupRoomUuidByShortName(String shortName);

  /** The short names of the rooms. */
  Collection<String> getShortNames();
}
