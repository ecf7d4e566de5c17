package com.briberia.adapters.rcpagent;

import static com.briberia.adapters.rcpagent.RcpFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.adapters.rcpagent.emulator.PanelStandIn;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.room.RoomBean;

import java.net.InetAddress;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Panel sessions over TCP: login, mouse and keyboards, the panel's keys, LEDs, room changes.
 */
public class RcpSessionTest {

  @BeforeClass
  public static void start() throws Exception {
    launch();
  }

  @AfterClass
  public static void stop() {
    shutdown();
  }

  @Test
  public void loginSetsLedsAndInputReachesTheHeadUnderThePointer() throws Exception {
    RoomBean room = room(TWO_HEADS);
    String preset1 = layout(room, "one");
    String user = user(room, Map.of("preset1", preset1));
    // Showing preset1 before login gives the session a current layout that matches one of the
    // user's presets when it sets the LEDs.
    LayoutManager.getInstance().loadLayout(preset1, room.getUUID());
    try (PanelStandIn panel = login(room, user)) {
      assertTrue(panel.getReceived().containsAll(java.util.List.of("led 432=1", "led 441=1", "done 432", "led 433=0")));
      // the pointer starts near the room's centre (949,449) on head 200, then moves onto head 201
      panel.mouse(1, 100, 0);
      String pointer = "pointer." + user.hashCode();
      // 949 + 100 is room x 1049, which is x 49 on head 201, and 49 × 1.92 gives 94. The button 1
      // passed to mouse shows up as the click's last field.
      await("the pointer on head 201", () -> "94,484".equals(head(201).get(pointer)));
      // "-1,-1" is what the head that the pointer left is expected to hold.
      assertEquals("-1,-1", head(200).get(pointer));
      assertEquals("94,484,1", head(201).get("click." + user.hashCode()));
      // left shift + a, then 1 on the auxiliary keyboard, then the panel's keypad 1, over TCP then UDP
      panel.auxKey(0x02, 0x04);
      panel.auxKey(0, 0x1e);
      panel.key('1');
      await("typed text", () -> "A11".equals(head(201).get("typed")));
      panel.keyOverUdp('2');
      await("typed over UDP", () -> "A112".equals(head(201).get("typed")));
    }
  }

  @Test
  public void loginIsRefusedForAnUnknownRoomOrOneWithoutHeads() throws Exception {
    RoomBean empty = room("");
    String user = user(empty, Map.of());
    for (String room : new String[] {SYSTEM + "\\nowhere", "OTHER\\" + empty.getFriendlyName(),
        SYSTEM + "\\" + empty.getFriendlyName()}) {
      try (PanelStandIn panel = new PanelStandIn(InetAddress.getByName("127.0.0.2"))) {
        // Passing room as the message names the failing case: unknown room, other system, room
        // without heads.
        assertFalse(room, panel.login(agent, RcpAgentServer.DEFAULT_PORT, room, user));
      }
    }
    // The empty room is the last attempt in the loop, so its refusal is the last reply.
    assertTrue(mbean(RcpManagementMBean.MBEAN_NAME, RcpManagementMBean.class).getLastLoginReply()
        .endsWith(": room without heads"));
  }

  @Test
  public void presetKeysLoadAndSaveLayoutsAndTheirLedsFollowTheRoom() throws Exception {
    RoomBean room = room(TWO_HEADS);
    String one = layout(room, "one");
    String two = layout(room, "two");
    String user = user(room, Map.of("preset1", one, "preset2", two));
    try (PanelStandIn panel = login(room, user)) {
      panel.key(433);
      await("preset 2 shown", () -> two.equals(LayoutManager.getInstance().getCurrentLayoutUrl(room.getUUID())));
      panel.await("led 433=1");
      // saving preset 3 links it to the layout shown
      panel.key(690);
      panel.await("led 434=2");
      await("preset 3 saved", () -> two.equals(preferenceOf(user, room, "preset3")));
      // a head toggle changes what the layout shows: its presets are pending, and a save goes to the user's own layout
      panel.key(145);
      await("modified", () -> panel.getReceived().contains("led 433=2"));
      panel.key(691);
      await("preset 4 saved", () -> preferenceOf(user, room, "preset4") != null);
      String own = preferenceOf(user, room, "preset4");
      assertFalse(own.equals(two));
      await("own layout shown", () -> own.equals(LayoutManager.getInstance().getCurrentLayoutUrl(room.getUUID())));
      // The cleanup list does not hold the user's own layout, so it is deleted here by the UUID
      // that ends its URL.
      DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT).delete(own.substring(own.lastIndexOf('/') + 1));
    }
  }

  @Test
  public void panelKeysDriveTheHead() throws Exception {
    RoomBean room = room(TWO_HEADS);
    String user = user(room, Map.of());
    try (PanelStandIn panel = login(room, user)) {
      for (int key : new int[] {144, 145, 147, 148, 149, 152, 150}) {
        panel.key(key);
      }
      // Only the last key is awaited; the earlier keys' effects are expected to be in place by
      // then.
      panel.await("done 150");
      Map<String, String> head = head(200);
      assertEquals("loadLayout", head.get("dialog"));
      assertEquals("true", head.get("fullScreen." + user.hashCode()));
      for (String toggle : new String[] {"aspectRatio", "safeArea", "underScan"}) {
        assertEquals(toggle, "true", head.get(toggle));
      }
      assertEquals("1", head.get("unlatch"));
      assertTrue(panel.getReceived().containsAll(java.util.List.of("done 144", "done 145", "done 147", "done 148")));
      // without volume support the volume keys only say so
      panel.key(128);
      assertEquals("lcd Not available", panel.await("lcd"));
    }
  }

  @Test
  public void aRoomChangeIsReadAgainAndAGoneRoomEndsTheSession() throws Exception {
    RoomBean room = room(TWO_HEADS);
    String user = user(room, Map.of());
    try (PanelStandIn panel = login(room, user)) {
      panel.mouse(0, 100, 0);
      await("the pointer on head 201", () -> "94,484".equals(head(201).get("pointer." + user.hashCode())));
      room.setHeads("master:200@0,0,1000x1000");
      // Updating the stored room is what the agent reads again.
      DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).update(room);
      // head 201 has left the room: the panel's keys act on head 200
      panel.key(145);
      await("full screen on head 200", () -> "true".equals(head(200).get("fullScreen." + user.hashCode())));
      // the room ends at x 999 now: the pointer stops at the right edge of head 200
      panel.mouse(0, 127, 0);
      // Two moves of 127 go well past x 999, so the pointer stops at 999, which the head shows as
      // 1918 (999 × 1.92).
      panel.mouse(0, 127, 0);
      await("pointer at the edge", () -> "1918,484".equals(head(200).get("pointer." + user.hashCode())));
      DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).delete(room.getUUID());
      // Deleting the room must close the session from the agent's side.
      panel.await("closed");
    }
  }

  @Test
  public void theMBeansTellTheSessionsAndTheirPointers() throws Exception {
    RoomBean room = room(TWO_HEADS);
    String user = user(room, Map.of());
    RcpManagementMBean management = mbean(RcpManagementMBean.MBEAN_NAME, RcpManagementMBean.class);
    // Handlers of sessions from earlier tests may still be ending. The counts below assume this
    // session alone.
    await("earlier sessions ended", () -> management.getTcpHandlerCount() == 0);
    try (PanelStandIn panel = login(room, user)) {
      assertEquals(1, management.getSessionCount());
      assertEquals(1, management.getTcpHandlerCount());
      assertEquals("OK " + user + "@" + SYSTEM + "\\" + room.getFriendlyName(), management.getLastLoginReply());
      String name = RcpAgentServer.SESSION_MBEAN_NAME + "*";
      javax.management.ObjectName last = null;
      for (javax.management.ObjectName n : java.lang.management.ManagementFactory.getPlatformMBeanServer()
          .queryNames(new javax.management.ObjectName(name), null)) {
        // The ids are compared as integers so that 10 ranks above 9, which string order would not
        // give. The highest id is taken as this session.
        if (last == null || Integer.parseInt(n.getKeyProperty("id")) > Integer.parseInt(last.getKeyProperty("id"))) {
          last = n;
        }
      }
      SessionMBean session = mbean(last.toString(), SessionMBean.class);
      assertEquals(949, session.getXposition());
      assertEquals(449, session.getYposition());
      assertEquals(Integer.valueOf(200), session.getCurrentHeadId());
      // Head 200 belongs to the card in logical slot 2, per TWO_HEADS.
      assertEquals(2, session.getCurrentSlotNumber());
    }
    await("session ended", () -> management.getSessionCount() == 0);
  }

  @Test
  public void thePointerHidesWhenIdle() throws Exception {
    // Set before login so the new session takes the short timeout. The finally block clears it for
    // the tests that follow.
    System.setProperty("com.briberia.adapters.rcpagent.cursortimeout", "1000");
    try {
      RoomBean room = room(TWO_HEADS);
      String user = user(room, Map.of());
      try (PanelStandIn panel = login(room, user)) {
        String pointer = "pointer." + user.hashCode();
        Thread.sleep(200);
        panel.mouse(0, 0, 0);
        // A move of zero still shows the pointer at its start, 949 × 1.92 = 1822.
        await("pointer shown", () -> "1822,484".equals(head(200).get(pointer)));
        await("pointer hidden", () -> "-1,-1".equals(head(200).get(pointer)));
      }
    } finally {
      System.clearProperty("com.briberia.adapters.rcpagent.cursortimeout");
    }
  }

  @Test
  public void theTimerOfTheUsersPreferenceTakesTheKeypad() throws Exception {
    RoomBean room = room(TWO_HEADS);
    String user = user(room, Map.of());
    try (PanelStandIn panel = login(room, user)) {
      panel.auxKey(0, 0x59);
      await("keypad 1 typed", () -> "1".equals(head(200).get("typed")));
      // savePreference tells the observers, so the open session sees the timer without logging in
      // again.
      context(user, room).savePreference("timer", "timer:/" + room.getUUID() + "/clock");
      for (int key : new int[] {0x59, 0x5a, 0x5b, 0x58}) {
        panel.auxKey(0, key);
      }
      await("timer started", () -> "running".equals(LayoutManager.getInstance().getRoomSettings(room.getUUID())
          .get("timer.clock.state")));
      // After the preference, the same keypad keys set the clock's preset and start it, and typed
      // stays at the single "1".
      assertEquals("00:01:23", LayoutManager.getInstance().getRoomSettings(room.getUUID()).get("timer.clock.presetTime"));
      assertEquals("1", head(200).get("typed"));
    }
  }

  /**
   * Wraps the checked exception so that the call fits the BooleanSupplier lambdas given to await.
   * It returns null while the preference is unset.
   */
  static String preferenceOf(String user, RoomBean room, String key) {
    try {
      return context(user, room).lookupPreference(key);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
