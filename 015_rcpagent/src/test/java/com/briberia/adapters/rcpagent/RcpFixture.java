package com.briberia.adapters.rcpagent;

import com.briberia.adapter.vroom.proxy.HeadProxy;
import com.briberia.adapter.vroom.server.VroomFactory;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.agent.spi.TestLaunch;
import com.briberia.adapters.rcpagent.emulator.PanelStandIn;
import com.briberia.adapters.rcpagent.utils.SystemName;
import com.briberia.adapters.security.SecurityProviderFactory;
import com.briberia.adapters.security.UserRoomContext;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.room.RoomBean;
import com.briberia.monako.data.bean.user.UserContextBean;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.management.JMX;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Starts the display server stand-in and the panel agent as conf/ does, and stores rooms, users and
 * layouts of unique names (removed at the end).
 */
class RcpFixture {
  static final String SYSTEM = "RCPTEST";
  /** Two heads of the card in logical slot 2 of conf/equipment.properties, side by side. */
  static final String TWO_HEADS = "master:200@0,0,1000x1000 master:201@1000,0,1000x1000";

  static InetAddress agent;
  static AgentLauncher launcher;
  static final List<Bean> beans = new ArrayList<Bean>();

  /** Starts the display server, the site framework (bean URLs) and the panel agent, and the agents of the other parts. */
  static void launch(String... parts) throws Exception {
    agent = InetAddress.getByName("127.0.0.1");
    Path conf = Files.createTempDirectory("conf");
    TestLaunch.writeSettings(conf, List.of(SystemName.SYSTEM_NAME_PROPERTY + "=" + SYSTEM));
    List<String> marks = new ArrayList<String>(List.of(parts));
    marks.addAll(List.of(".vroom.", ".rcpagent.", "SiteFactoryManager"));
    launcher = TestLaunch.startAgents(conf, marks.toArray(new String[0]));
    // the display server has read the frame's equipment before the sessions ask for their heads
    VroomFactory.getInstance().getVroomManager().getHeadConnection(200, "master").getHeadProxyMBean().getHeadInfo();
  }

  static void shutdown() {
    for (Bean bean : beans) {
      DAOManager.getFactory().getBeanDAO(table(bean)).delete(bean.getUUID());
    }
    launcher.shutdown();
  }

  static <T extends Bean> T store(T bean, String path, String name) {
    bean.setPath(path);
    bean.setFriendlyName(name);
    DAOManager.getFactory().getBeanDAO(table(bean)).create(bean);
    beans.add(bean);
    return bean;
  }

  private static BeanClassEnum table(Bean bean) {
    return bean instanceof RoomBean ? BeanClassEnum.ROOM
        : bean instanceof MultiHeadLayoutBean ? BeanClassEnum.LAYOUT : BeanClassEnum.USER_CONTEXT;
  }

  static RoomBean room(String heads) {
    RoomBean room = new RoomBean();
    room.setHeads(heads);
    return store(room, null, "r" + UUID.randomUUID().toString().substring(0, 8));
  }

  /** A user allowed in the room, with the preferences there. */
  static String user(RoomBean room, Map<String, String> preferences) {
    String name = "u" + UUID.randomUUID().toString().substring(0, 8);
    UserContextBean user = store(new UserContextBean(), "/", name);
    UserContextBean inRoom = new UserContextBean();
    preferences.forEach(inRoom::setPreference);
    store(inRoom, "/" + user.getUUID(), room.getUUID());
    return name;
  }

  static UserRoomContext context(String user, RoomBean room) throws Exception {
    return SecurityProviderFactory.getInstance().getUserRoomContext(user, room.getUUID());
  }

  /** The bean URL of a new layout of the room. */
  static String layout(RoomBean room, String name) throws Exception {
    MultiHeadLayoutBean layout = new MultiHeadLayoutBean();
    layout.setRoomUUID(room.getUUID());
    store(layout, "/" + room.getUUID(), name);
    return DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT, layout.getUUID()).toString();
  }

  static PanelStandIn login(RoomBean room, String user) throws Exception {
    PanelStandIn panel = new PanelStandIn(InetAddress.getByName("127.0.0.2"));
    if (!panel.login(agent, RcpAgentServer.DEFAULT_PORT, SYSTEM + "\\" + room.getFriendlyName(), user)) {
      throw new IllegalStateException("login refused: " + panel.getReceived());
    }
    return panel;
  }

  /** What the head of logical slot 2 shows. */
  static Map<String, String> head(int headId) {
    return ((HeadProxy) VroomFactory.getInstance().getVroomManager().getHeadConnection(headId, "master")
        .getHeadProxyMBean()).getState();
  }

  static <T> T mbean(String name, Class<T> type) throws Exception {
    return JMX.newMBeanProxy(JMXConnectorFactory.connect(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:8084/jmxrmi")).getMBeanServerConnection(),
        new javax.management.ObjectName(name), type);
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    if (!condition.getAsBoolean()) {
      throw new AssertionError("never: " + what);
    }
  }
}
