// Stands in for the display server's layout manager MBean; its notifications tell of a room's layout (message: the
// room's UUID, user data: the layout's bean URL).
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.LayoutNode;

public interface LayoutManagerMBean {
  String MBEAN_NAME = "com.briberia.adapter.vroom:type=LayoutManager";
  /** The room shows another layout. */
  String LAYOUT_NAME_CHANGED = "layoutNameChanged";
  /** What the room shows of its layout changed. */
  String LAYOUT_CONTENT_CHANGED = "layoutContentChanged";

  /** The layout tree: the root, a folder per room (named by the room UUID), a node per layout. */
  LayoutNode getLayoutDescriptors();

  /** Shows the layout of the bean URL in the room; VroomException when it is not a layout of the room. */
  void loadLayout(String url, String roomUuid) throws VroomException;

  /** The bean URL of the layout the room shows, or null. */
  String getCurrentLayoutUrl(String roomUuid);

  /** Stores the layout the room shows in the layout of the bean URL; VroomException when the room shows none. */
  void saveLayout(String url, String roomUuid) throws VroomException;
}
