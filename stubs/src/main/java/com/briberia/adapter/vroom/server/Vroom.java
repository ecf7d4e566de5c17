// Stands in for the display server's interface: its rooms, the connections of its heads (displays) and the user input sent to them.
package com.briberia.adapter.vroom.server;

import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.adapter.vroom.server.connection.HeadConnectionListener;
import com.briberia.monako.data.Room;
import com.briberia.monako.data.bean.head.HeadBean;

public interface Vroom {
  /** The room of the short name, or null. */
  Room lookupRoomByShortName(String shortName);

  String[] getRoomsShortNames();

  /** The connection of the head of the frame, or null while it has none. */
  HeadConnection getHeadConnection(int headId, String frameName);

  HeadConnection getHeadConnection(HeadBean.LayerHead layerHead);

  void addHeadConnectionListener(HeadConnectionListener listener);

  void removeHeadConnectionListener(HeadConnectionListener listener);

  /** The user's pointer at the pixel of the head; (-1, -1) hides it. */
  void sendMouseEvent(int x, int y, int buttons, int userHash, HeadBean head);

  void sendCharEvent(char typedChar, HeadBean head);

  /** A java.awt.event.KeyEvent key code with java.awt.Event modifiers. */
  void sendKeyEvent(int keyCode, byte modifiers, HeadBean head);

  void hidePopup(int userHash, HeadBean head);
}
