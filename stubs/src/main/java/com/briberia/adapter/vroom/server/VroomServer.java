// Stands in for the display server: the database's rooms (short name = friendly name) with their heads, the heads
// that the cards of this frame drive (conf/equipment.properties) and the user input sent to them.
package com.briberia.adapter.vroom.server;

import com.briberia.adapter.vroom.proxy.HeadProxy;
import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.adapter.vroom.server.connection.HeadConnectionListener;
import com.briberia.adapter.vroom.server.mbeans.HeadsManager;
import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.spi.local.LocalDAQBridge;
import com.briberia.monako.data.Room;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.room.RoomBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VroomServer implements Vroom {
  private static final Log log = LogFactory.getLog(VroomServer.class);

  /** By "frame:headId". */
  private final Map<String, HeadConnection> connections = new ConcurrentHashMap<String, HeadConnection>();
  private final List<HeadConnectionListener> listeners = new CopyOnWriteArrayList<HeadConnectionListener>();

  VroomServer() {
    // A head opens again at its new resolution.
    ResolutionManager.getInstance().attach(subject -> headsChanged());
  }

  public Room lookupRoomByShortName(String shortName) {
    BeanDAO<RoomBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
    try {
      RoomBean bean = dao.retrieve(dao.getUUIDForFriendlyName(shortName));
      return new Room(bean.getUUID(), bean.listHeads(), LayoutManager.getInstance().getCurrentLayoutUrl(bean.getUUID()));
    } catch (NotFoundException e) {
      return null;
    }
  }

  public String[] getRoomsShortNames() {
    List<String> names = new ArrayList<String>();
    for (Object room : DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).getAllBeans()) {
      names.add(((RoomBean) room).getFriendlyName());
    }
    Collections.sort(names);
    return names.toArray(new String[0]);
  }

  /** A head of this frame has a connection when a card of the frame drives it (head id = slot * 100 + head). */
  public HeadConnection getHeadConnection(int headId, String frameName) {
    if (!NativeInfo.getFrameName().equals(frameName)) {
      return null;
    }
    try {
      Slot slot = ((LocalDAQBridge) DAQManager.getDAQFactory().getDAQBridge()).getSlotData(headId / 100);
      if (slot == null || slot.getCard() == null || slot.getCard().getHeads().length <= headId % 100) {
        return null;
      }
    } catch (Exception e) {
      log.warn("Cannot read the frame's equipment", e);
      return null;
    }
    return connections.computeIfAbsent(frameName + ":" + headId,
        key -> new HeadConnection(new HeadProxy(frameName, headId)));
  }

  public HeadConnection getHeadConnection(HeadBean.LayerHead layerHead) {
    return layerHead == null ? null : getHeadConnection(layerHead.getHeadId(), layerHead.getFrameName());
  }

  public void addHeadConnectionListener(HeadConnectionListener listener) {
    listeners.add(listener);
  }

  public void removeHeadConnectionListener(HeadConnectionListener listener) {
    listeners.remove(listener);
  }

  public void sendMouseEvent(int x, int y, int buttons, int userHash, HeadBean head) {
    HeadProxy proxy = proxy(head);
    if (proxy != null) {
      proxy.mouseEvent(x, y, buttons, userHash);
    }
  }

  public void sendCharEvent(char typedChar, HeadBean head) {
    HeadProxy proxy = proxy(head);
    if (proxy != null) {
      proxy.charEvent(typedChar);
    }
  }

  public void sendKeyEvent(int keyCode, byte modifiers, HeadBean head) {
    HeadProxy proxy = proxy(head);
    if (proxy != null) {
      proxy.keyEvent(keyCode, modifiers);
    }
  }

  public void hidePopup(int userHash, HeadBean head) {
    HeadProxy proxy = proxy(head);
    if (proxy != null) {
      proxy.hidePopup(userHash);
    }
  }

  /** The proxy of the head's first layer; input for a head without a connection is dropped. */
  private HeadProxy proxy(HeadBean head) {
    HeadConnection connection = getHeadConnection(head.getLayerHead(0));
    if (connection == null) {
      log.debug("No connection to head " + head.getId() + ": input dropped");
      return null;
    }
    return (HeadProxy) connection.getHeadProxyMBean();
  }

  /** The heads' connections and settings changed: tells the listeners and the heads manager's. */
  private void headsChanged() {
    for (HeadConnectionListener listener : listeners) {
      listener.changed();
    }
    HeadsManager.getInstance().headsChanged();
  }
}
