// Stands in for the display server's rooms manager: the display server's rooms (VroomServer) by short name, as an MBean.
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.server.VroomFactory;
import com.briberia.monako.data.Room;

import java.util.Arrays;
import java.util.Collection;

public class RoomsManager implements RoomsManagerMBean {
  private static RoomsManager instance;

  public static synchronized RoomsManager getInstance() {
    if (instance == null) {
      instance = new RoomsManager();
    }
    return instance;
  }

  /** Nothing to start: the program's start registers it under MBEAN_NAME and serves it over JMX. */
  public void start() throws Exception {
  }

  public void stop() throws Exception {
  }

  public String lookupRoomUuidByShortName(String shortName) {
    Room room = VroomFactory.getInstance().getVroomManager().lookupRoomByShortName(shortName);
    return room == null ? null : room.getUUID();
  }

  public Collection<String> getShortNames() {
    return Arrays.asList(VroomFactory.getInstance().getVroomManager().getRoomsShortNames());
  }
}
