/*
 * Starts the site framework with MonakoSiteFactory and stores rooms and layouts in the shared
 * database, recording their UUIDs so deleteBeans can remove them after a test class.
 */
package com.briberia.adapters.sites;

import com.briberia.icontrol.web.site.SiteFactory;
import com.briberia.icontrol.web.site.SiteFactoryManager;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.room.RoomBean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Starts the site framework as conf/ does, and stores rooms and layouts under unique UUIDs. */
final class SitesFixture {
  /**
   * Static, so they gather the beans of every test class in the JVM; entries stay after
   * deleteBeans runs.
   */
  private static final List<String> rooms = new ArrayList<String>();
  private static final List<String> layouts = new ArrayList<String>();

  private SitesFixture() {
  }

  static SiteFactory startSites() throws Exception {
    System.setProperty(SiteFactoryManager.FACTORY_PROPERTY, MonakoSiteFactory.class.getName());
    SiteFactoryManager.getInstance().start();
    return SiteFactoryManager.getInstance().getSiteFactory();
  }

  static String room(String name) {
    RoomBean room = new RoomBean();
    // A random suffix keeps friendly names unique; no UUID is set, so the one read back after
    // create is returned.
    room.setFriendlyName(name + "-" + UUID.randomUUID());
    DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).create(room);
    rooms.add(room.getUUID());
    return room.getUUID();
  }

  static String layout(String room, String name) {
    MultiHeadLayoutBean layout = new MultiHeadLayoutBean();
    layout.setFriendlyName(name);
    // The room argument is a room UUID; a null room gives a layout with no room and no path, which
    // the factory rejects.
    layout.setRoomUUID(room);
    layout.setPath(room == null ? null : "/" + room);
    DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT).create(layout);
    layouts.add(layout.getUUID());
    return layout.getUUID();
  }

  static void deleteBeans() {
    for (String uuid : rooms) {
      DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).delete(uuid);
    }
    for (String uuid : layouts) {
      DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT).delete(uuid);
    }
  }
}
