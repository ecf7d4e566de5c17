// Stands in for the display server's layout manager: the layout tree of the database's rooms, served as an MBean,
// and what each room shows: its layout, full-screen layouts and display settings, kept in memory.
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.LayoutNode;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.room.RoomBean;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LayoutManager extends NotificationBroadcasterSupport implements LayoutManagerMBean {
  private static final Log log = LogFactory.getLog(LayoutManager.class);
  private static final List<String> TIMER_TRIGGERS = Arrays.asList("start", "stop", "reset");
  private static LayoutManager instance;

  /** Room UUID, then the room's settings by name. */
  private final Map<String, Map<String, String>> rooms = new ConcurrentHashMap<String, Map<String, String>>();
  private final AtomicLong sequence = new AtomicLong();

  public static synchronized LayoutManager getInstance() {
    if (instance == null) {
      instance = new LayoutManager();
    }
    return instance;
  }

  /** Nothing to start: the program's start registers it under MBEAN_NAME and serves it over JMX. */
  public void start() throws Exception {
  }

  public void stop() throws Exception {
  }

  public LayoutNode getLayoutDescriptors() {
    return retrieveLayoutDescriptors();
  }

  /** The layout tree, read in this process: each room, then its layouts by name. */
  public static LayoutNode retrieveLayoutDescriptors() {
    LayoutNode root = new LayoutNode("layouts");
    Map<String, LayoutNode> rooms = new HashMap<String, LayoutNode>();
    BeanDAO<RoomBean> roomDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
    for (RoomBean room : roomDao.getAllBeans()) {
      LayoutNode node = new LayoutNode(room.getUUID());
      rooms.put(room.getUUID(), node);
      root.addChild(node);
    }
    BeanDAO<MultiHeadLayoutBean> layoutDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT);
    for (MultiHeadLayoutBean layout : layoutDao.getAllBeans("ORDER BY friendlyname")) {
      LayoutNode room = rooms.get(layout.getRoomUUID());
      if (room != null) {
        room.addChild(new LayoutNode(layout.getFriendlyName(), layout.getUUID(), layout.getFriendlyName()));
      }
    }
    return root;
  }

  public String[] getLayoutList(String roomUuid) {
    try {
      List<Bean> layouts = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT).retrieveFromPath("/" + roomUuid);
      String[] names = new String[layouts.size()];
      for (int i = 0; i < names.length; i++) {
        names[i] = "/" + roomUuid + "/" + layouts.get(i).getFriendlyName();
      }
      Arrays.sort(names);
      return names;
    } catch (NotFoundException e) {
      return new String[0];
    }
  }

  public void loadLayout(String url, String roomUuid) throws VroomException {
    bean(url, BeanClassEnum.LAYOUT, roomUuid);
    set(roomUuid, "layout", url);
    notify(LAYOUT_NAME_CHANGED, roomUuid, url);
  }

  public String getCurrentLayoutUrl(String roomUuid) {
    return get(roomUuid, "layout");
  }

  public void saveLayout(String url, String roomUuid) throws VroomException {
    String current = getCurrentLayoutUrl(roomUuid);
    if (current == null) {
      throw new VroomException(VroomException.UNKNOWN, "Room " + roomUuid + " shows no layout");
    }
    Bean target = bean(url, BeanClassEnum.LAYOUT, roomUuid);
    MultiHeadLayoutBean saved = Bean.fromXml(MultiHeadLayoutBean.class,
        bean(current, BeanClassEnum.LAYOUT, roomUuid).toXml());
    saved.setUUID(target.getUUID());
    saved.setPath(target.getPath());
    saved.setFriendlyName(target.getFriendlyName());
    try {
      DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT).update(saved);
    } catch (NotFoundException e) {
      throw new VroomException(VroomException.UNKNOWN, e.getMessage());
    }
    set(roomUuid, "layout", url);
    notify(LAYOUT_NAME_CHANGED, roomUuid, url);
  }

  /** The head ("frame:headId") shows its part of the layout otherwise: tells of the content of the rooms that hold it. */
  public void headChanged(String head) {
    BeanDAO<RoomBean> roomDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
    for (RoomBean room : roomDao.getAllBeans()) {
      String url = getCurrentLayoutUrl(room.getUUID());
      if (url != null && room.listHeads().stream().anyMatch(h -> h.getId().equals(head))) {
        notify(LAYOUT_CONTENT_CHANGED, room.getUUID(), url);
      }
    }
  }

  /** Tells the listeners: the message is the room's UUID, the user data the layout's bean URL. */
  private void notify(String type, String roomUuid, String url) {
    Notification notification = new Notification(type, MBEAN_NAME, sequence.incrementAndGet(), roomUuid);
    notification.setUserData(url);
    sendNotification(notification);
  }

  public void showFullscreen(URL layout, String zoneUuid, URI channel, String roomUuid) throws VroomException {
    child(BeanClassEnum.FULLSCREEN_ZONE, zoneUuid, roomUuid);
    bean(layout.toString(), BeanClassEnum.HEADLESS_LAYOUT, zoneUuid);
    set(roomUuid, "fullscreen." + zoneUuid, layout.toString());
    set(roomUuid, "fullscreen." + zoneUuid + ".channel", channel == null ? null : channel.toString());
  }

  public void hideFullscreen(String zoneUuid, String roomUuid) {
    set(roomUuid, "fullscreen." + zoneUuid, null);
    set(roomUuid, "fullscreen." + zoneUuid + ".channel", null);
  }

  public String getCurrentFullScreenLayoutName(String roomUuid, String zoneUuid) throws VroomException {
    String url = get(roomUuid, "fullscreen." + zoneUuid);
    return url == null ? null : "/" + zoneUuid + "/" + bean(url, BeanClassEnum.HEADLESS_LAYOUT, zoneUuid).getFriendlyName();
  }

  public String[] getActionList(String roomUuid) {
    String url = getCurrentLayoutUrl(roomUuid);
    try {
      String actions = url == null ? null : ((MultiHeadLayoutBean) bean(url, BeanClassEnum.LAYOUT, roomUuid)).getActions();
      return actions == null || actions.trim().isEmpty() ? new String[0] : actions.trim().split("\\s+");
    } catch (VroomException gone) {
      return new String[0];
    }
  }

  public void fireAction(String action, String roomUuid) throws VroomException {
    if (!Arrays.asList(getActionList(roomUuid)).contains(action)) {
      throw new VroomException(VroomException.UNKNOWN, "The layout of room " + roomUuid + " has no action " + action);
    }
    count(roomUuid, "action." + action);
  }

  public void unlatchStatus(String roomUuid) {
    count(roomUuid, "unlatch");
  }

  public void setTimer(String timerName, String startTime, String presetTime, String timerMode, String endMode,
      String roomUuid) {
    String key = "timer." + timerName + ".";
    if (get(roomUuid, key + "state") == null) {
      set(roomUuid, key + "state", "reset");
    }
    String[] values = {startTime, presetTime, timerMode, endMode};
    String[] names = {"startTime", "presetTime", "timerMode", "endMode"};
    for (int i = 0; i < names.length; i++) {
      if (values[i] != null) {
        set(roomUuid, key + names[i], values[i]);
      }
    }
  }

  public void triggerTimer(String timerName, String trigger, String roomUuid) throws VroomException {
    String key = "timer." + timerName + ".state";
    if (get(roomUuid, key) == null || !TIMER_TRIGGERS.contains(trigger)) {
      throw new VroomException(VroomException.UNKNOWN, "Room " + roomUuid + " cannot " + trigger + " timer " + timerName);
    }
    set(roomUuid, key, trigger.equals("start") ? "running" : trigger.equals("stop") ? "stopped" : "reset");
  }

  public void setAlarmGroupEnabled(String group, boolean enabled, String roomUuid) {
    set(roomUuid, "alarmGroup." + group, enabled ? "enabled" : "disabled");
  }

  public void toggleAspectRatio(String widget, String roomUuid) {
    String key = "aspectRatioToggled." + widget;
    synchronized (rooms) {
      set(roomUuid, key, String.valueOf(!Boolean.parseBoolean(get(roomUuid, key))));
    }
  }

  public void setResolution(String head, String resolution, String roomUuid) {
    set(roomUuid, "resolution." + head, resolution);
  }

  public void setVideoBorderColor(String widget, String channel, String level, String roomUuid) {
    set(roomUuid, "borderColor." + widget, channel + "/" + level);
  }

  public void setVideoBorderColor(String widget, String color, String roomUuid) {
    set(roomUuid, "borderColor." + widget, color);
  }

  public Map<String, String> getRoomSettings(String roomUuid) {
    synchronized (rooms) {
      return new HashMap<String, String>(settings(roomUuid));
    }
  }

  private Map<String, String> settings(String roomUuid) {
    return rooms.computeIfAbsent(roomUuid, k -> new TreeMap<String, String>());
  }

  private String get(String roomUuid, String name) {
    synchronized (rooms) {
      return settings(roomUuid).get(name);
    }
  }

  /** Sets (or, with null, removes) the setting of the room and logs it. */
  private void set(String roomUuid, String name, String value) {
    synchronized (rooms) {
      if (value == null) {
        settings(roomUuid).remove(name);
      } else {
        settings(roomUuid).put(name, value);
      }
    }
    log.info("Room " + roomUuid + ": " + name + " = " + value);
  }

  private void count(String roomUuid, String name) {
    synchronized (rooms) {
      String times = get(roomUuid, name);
      set(roomUuid, name, String.valueOf(times == null ? 1 : Integer.parseInt(times) + 1));
    }
  }

  /** The bean of the bean URL, of the type and stored under the parent (path "/" + its UUID). */
  private static Bean bean(String url, BeanClassEnum type, String parentUuid) throws VroomException {
    String uuid = null;
    try {
      DaoUrlEncoder encoder = DaoUrlEncoder.getInstance();
      URL beanUrl = new URL(url);
      uuid = encoder.decodeBeanType(beanUrl) == type ? encoder.decodeUuid(beanUrl) : null;
    } catch (Exception e) {
      log.debug("Not a bean URL: " + url, e);
    }
    if (uuid == null) {
      throw new VroomException(VroomException.UNKNOWN, "No " + type.getTableName() + " " + url);
    }
    return child(type, uuid, parentUuid);
  }

  /** The bean of the type and UUID stored under the parent (path "/" + its UUID). */
  private static Bean child(BeanClassEnum type, String uuid, String parentUuid) throws VroomException {
    try {
      Bean bean = DAOManager.getFactory().getBeanDAO(type).retrieve(uuid);
      if (("/" + parentUuid).equals(bean.getPath())) {
        return bean;
      }
    } catch (NotFoundException e) {
      // told below
    }
    throw new VroomException(VroomException.UNKNOWN, "No " + type.getTableName() + " " + uuid + " under " + parentUuid);
  }
}
