// Stands in for the display server's rooms manager: the rooms of the database (ROOM table), by short name (friendly name).
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.room.RoomBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RoomsManager implements RoomsManagerMBean {
  private static RoomsManager instance;

  public static synchronized RoomsManager getInstance() {
    if (instance == null) {
      instance = new RoomsManager();
    }
    return instance;
  }

  /** Registers the MBean on the platform MBean server (the start serves it over JMX). */
  public void start() throws Exception {
    MBeanUtils.registerMBean(this, MBEAN_NAME, RoomsManagerMBean.class);
  }

  public void stop() throws Exception {
    MBeanUtils.unregisterMBean(MBEAN_NAME);
  }

  public String lookupRoomUuidByShortName(String shortName) {
    try {
      return DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).getUUIDForFriendlyName(shortName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public Collection<String> getShortNames() {
    List<String> names = new ArrayList<String>();
    for (Object room : DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).getAllBeans()) {
      names.add(((RoomBean) room).getFriendlyName());
    }
    return names;
  }
}
