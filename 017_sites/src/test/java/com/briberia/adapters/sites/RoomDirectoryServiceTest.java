/*
 * Checks the directory service of a room site twice on the same layouts: once with nothing serving
 * JMX on port 8086, so the tree is read in this process, and once after a JMX connector on 8086
 * serves the platform MBean server with the LayoutManager registered. Both times the root is the
 * room, with the two layouts of that room as children.
 */
package com.briberia.adapters.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.common.gui.filechooser.DirectoryService;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.room.RoomBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;

import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.Test;

public class RoomDirectoryServiceTest {
  @AfterClass
  public static void clean() {
    SitesFixture.deleteBeans();
  }

  @Test
  public void listsTheLayoutsOfTheRoomInProcessThenOverJmx() throws Exception {
    RoomSite site = (RoomSite) SitesFixture.startSites().getSite(
        DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.ROOM, SitesFixture.room("Studio")));
    String layout = SitesFixture.layout(site.getName(), "news");
    SitesFixture.layout(site.getName(), "sport");
    // A layout of another room, which must not appear among the two children.
    SitesFixture.layout(SitesFixture.room("Other"), "weather");

    // Nothing serves JMX on 8086 yet: the tree is read in this process.
    assertLayouts(site.getDirectoryService(), site.getRoomBean(), layout);

    // The start serves the platform MBean server on 8086 and the layout manager registers there.
    LocateRegistry.createRegistry(8086);
    JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi"), null,
        ManagementFactory.getPlatformMBeanServer());
    List<String> connections = new ArrayList<String>();
    // Records each connector notification type; an OPENED notification shows that the second read
    // went over JMX.
    server.addNotificationListener((n, h) -> connections.add(n.getType()), null, null);
    server.start();
    MBeanUtils.registerMBean(LayoutManager.getInstance(), LayoutManagerMBean.MBEAN_NAME, LayoutManagerMBean.class);
    try {
      assertLayouts(site.getDirectoryService(), site.getRoomBean(), layout);
      assertTrue(connections.contains(JMXConnectionNotification.OPENED));
    } finally {
      // Only the connector is stopped; the RMI registry on 8086 stays up for the rest of the JVM.
      server.stop();
    }
  }

  private static void assertLayouts(DirectoryService service, RoomBean room, String news) throws Exception {
    RoomDirectoryService directory = (RoomDirectoryService) service;
    File root = directory.getRoot();
    // The root's path is the room's friendly name, and layouts are found as "<friendly
    // name>/<layout name>".
    assertEquals(room.getFriendlyName(), root.getPath());
    assertEquals(2, directory.getChildren(root, false).length);
    File file = directory.getFile(room.getFriendlyName() + "/news");
    assertNotNull(file);
    // The service reports 2 for a layout file and 1 for the room root.
    assertEquals(2, directory.getType(file));
    assertEquals(1, directory.getType(root));
    assertEquals(DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT, news).toString(),
        directory.getLocation(file));
    // The layout file must have content, not just a name.
    assertTrue(file.length() > 0);
  }
}
