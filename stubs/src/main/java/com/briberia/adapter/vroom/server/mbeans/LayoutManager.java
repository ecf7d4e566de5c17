// Stands in for the display server's layout manager: the layout tree of the database's rooms, served as an MBean.
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.data.LayoutNode;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.room.RoomBean;

import java.util.HashMap;
import java.util.Map;

public class LayoutManager implements LayoutManagerMBean {
  private static LayoutManager instance;

  public static synchronized LayoutManager getInstance() {
    if (instance == null) {
      instance = new LayoutManager();
    }
    return instance;
  }

  /** Registers the MBean on the platform MBean server (the start serves it over JMX). */
  public void start() throws Exception {
    MBeanUtils.registerMBean(this, MBEAN_NAME, LayoutManagerMBean.class);
  }

  public void stop() throws Exception {
    MBeanUtils.unregisterMBean(MBEAN_NAME);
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
}
