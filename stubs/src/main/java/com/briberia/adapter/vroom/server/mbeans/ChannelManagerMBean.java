// Stands in for the display server's channel manager MBean: the channels shown by the widgets of each room.
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;

import java.net.URI;

public interface ChannelManagerMBean {
  String MBEAN_NAME = "com.briberia.adapter.vroom:type=ChannelManager";

  /** Shows the channel in the widget of the room; VroomException (UNKNOWN) for an unknown room. */
  void assignChannel(URI channel, String widget, String roomUuid) throws VroomException;

  /** The channel the widget of the room shows, or null. */
  URI getAssignedChannel(String widget, String roomUuid);
}
