// Stands in for the display server's layout manager MBean; its notifications tell of a room's layout (message: the
// room's UUID, user data: the layout's bean URL).
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.LayoutNode;

import java.net.URI;
import java.net.URL;
import java.util.Map;

public interface LayoutManagerMBean {
  String MBEAN_NAME = "com.briberia.adapter.vroom:type=LayoutManager";
  /** The room shows another layout. */
  String LAYOUT_NAME_CHANGED = "layoutNameChanged";
  /** What the room shows of its layout changed. */
  String LAYOUT_CONTENT_CHANGED = "layoutContentChanged";

  /** The layout tree: the root, a folder per room (named by the room UUID), a node per layout. */
  LayoutNode getLayoutDescriptors();

  /** The layouts of the room, each as "/" + room UUID + "/" + its name. */
  String[] getLayoutList(String roomUuid);

  /** Shows the layout of the bean URL in the room; VroomException when it is not a layout of the room. */
  void loadLayout(String url, String roomUuid) throws VroomException;

  /** The bean URL of the layout the room shows, or null. */
  String getCurrentLayoutUrl(String roomUuid);

  /** Stores the layout the room shows in the layout of the bean URL; VroomException when the room shows none. */
  void saveLayout(String url, String roomUuid) throws VroomException;

  /** Shows the full-screen layout of the bean URL in the zone of the room, with the channel (or none). */
  void showFullscreen(URL layout, String zoneUuid, URI channel, String roomUuid) throws VroomException;

  void hideFullscreen(String zoneUuid, String roomUuid);

  /** The full-screen layout the zone of the room shows, as "/" + zone UUID + "/" + its name, or null. */
  String getCurrentFullScreenLayoutName(String roomUuid, String zoneUuid) throws VroomException;

  /** The actions of the layout the room shows. */
  String[] getActionList(String roomUuid);

  /** Fires the action of the layout the room shows; VroomException when it has no such action. */
  void fireAction(String action, String roomUuid) throws VroomException;

  /** Unlatches the statuses latched on the room's displays. */
  void unlatchStatus(String roomUuid);

  /** Sets the timer of the room; a setting given as null is left as it is. */
  void setTimer(String timerName, String startTime, String presetTime, String timerMode, String endMode,
      String roomUuid);

  /** Starts, stops or resets the timer of the room; VroomException for an unknown timer or trigger. */
  void triggerTimer(String timerName, String trigger, String roomUuid) throws VroomException;

  void setAlarmGroupEnabled(String group, boolean enabled, String roomUuid);

  void toggleAspectRatio(String widget, String roomUuid);

  /** Sets the resolution of the display (head) of the room. */
  void setResolution(String head, String resolution, String roomUuid);

  /** The border of the video widget of the room follows the level of the channel (setting borderColor.WIDGET). */
  void setVideoBorderColor(String widget, String channel, String level, String roomUuid);

  /** The border of the video widget of the room takes the colour. */
  void setVideoBorderColor(String widget, String color, String roomUuid);

  /** What the room shows and how: each setting by name (layout, fullscreen.ZONE, timer.NAME.SETTING, ...). */
  Map<String, String> getRoomSettings(String roomUuid);
}
