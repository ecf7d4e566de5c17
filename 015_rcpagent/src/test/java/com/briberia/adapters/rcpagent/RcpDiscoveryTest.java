package com.briberia.adapters.rcpagent;

import static com.briberia.adapters.rcpagent.RcpFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.rcpagent.discovery.QueryHosts;
import com.briberia.adapters.rcpagent.emulator.PanelStandIn;
import com.briberia.monako.data.bean.room.RoomBean;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Discovery over UDP: rooms, positions and MAC queries on the unicast port, and QueryHosts over
 * the multicast group on the loopback.
 */
public class RcpDiscoveryTest {
  /**
   * Stored once at start; the room-query tests look for its name among the rooms of other tests.
   */
  static RoomBean room;

  @BeforeClass
  public static void start() throws Exception {
    launch();
    room = room(TWO_HEADS);
  }

  @AfterClass
  public static void stop() {
    shutdown();
  }

  static PanelStandIn panel() throws Exception {
    return new PanelStandIn(InetAddress.getByName("127.0.0.2"));
  }

  @Test
  public void roomsQueryGivesEachRoomWithTheAgentsAddressAndTheCrcOfTheNames() throws Exception {
    try (PanelStandIn panel = panel()) {
      List<String> reply = panel.queryRooms(agent, 24);
      assertTrue(reply.contains("127.0.0.1 " + SYSTEM + "\\" + room.getFriendlyName()));
      ByteArrayOutputStream names = new ByteArrayOutputStream();
      // Every line but the last is a room entry. The part after the first space (the agent's
      // address) is cut or zero-padded to 24 bytes, the length asked for, and the padded names are
      // hashed in reply order.
      for (String line : reply.subList(0, reply.size() - 1)) {
        names.write(Arrays.copyOf(line.substring(line.indexOf(' ') + 1).getBytes(StandardCharsets.US_ASCII), 24));
      }
      // The reply must be "crc " and four lowercase hex digits, zero-padded, e.g. 0x0a3f gives
      // "crc 0a3f".
      assertEquals(String.format("crc %04x", crc(names.toByteArray())), reply.get(reply.size() - 1));
    }
  }

  /**
   * The remainder of the names by the CCITT polynomial, as CRC-16/XMODEM of all but the last two
   * bytes, which then add to it.
   */
  static int crc(byte[] data) {
    int crc = 0;
    // Needs at least two bytes; a shorter array makes copyOf throw on its negative length.
    for (byte b : Arrays.copyOf(data, data.length - 2)) {
      crc ^= (b & 0xFF) << 8;
      for (int i = 0; i < 8; i++) {
        // The high bit is tested before the shift. Bits pushed above bit 15 never reach the lower
        // bits and are masked off only at the return.
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
    }
    // Shift binds before & and & before ^, so this is crc ^ (second-last << 8) ^ last, cut to 16
    // bits. When both last bytes are zero padding, the result is the plain CRC of the rest.
    return (crc ^ (data[data.length - 2] & 0xFF) << 8 ^ data[data.length - 1] & 0xFF) & 0xFFFF;
  }

  @Test
  public void aNameLengthAbove127IsServedAndTheThreadLives() throws Exception {
    try (PanelStandIn panel = panel()) {
      // 200 is above 127, which a signed byte reads as negative. The query of 16 that follows must
      // still be answered.
      for (int length : new int[] {200, 16}) {
        List<String> reply = panel.queryRooms(agent, length);
        String ours = "127.0.0.1 " + (SYSTEM + "\\" + room.getFriendlyName());
        assertTrue(reply.contains(ours.substring(0, Math.min(ours.length(), 10 + length))));
      }
    }
  }

  @Test
  public void positionsQueryGivesTheUsersOfTheRoomSorted() throws Exception {
    // A fresh room, so its positions are exactly these two users.
    RoomBean other = room(TWO_HEADS);
    String one = user(other, Map.of());
    String two = user(other, Map.of());
    try (PanelStandIn panel = panel()) {
      List<String> users = Arrays.asList(one, two);
      Collections.sort(users);
      // A leading space and "/" as the separator still find the room. Another system name or an
      // unknown room gives an empty list.
      assertEquals(users, panel.queryPositions(agent, " " + SYSTEM + "/" + other.getFriendlyName(), 16));
      assertEquals(List.of(), panel.queryPositions(agent, "OTHER\\" + other.getFriendlyName(), 16));
      assertEquals(List.of(), panel.queryPositions(agent, SYSTEM + "\\nowhere", 16));
    }
  }

  @Test
  public void macUpdateGetsTheAgentsAddress() throws Exception {
    try (PanelStandIn panel = panel()) {
      assertEquals("127.0.0.1 00:00:00:00:00:00", panel.queryMac(agent));
    }
  }

  @Test
  public void aPacketWithAWrongHeaderIsDroppedAndTheCountersCountTheQueries() throws Exception {
    RcpManagementMBean management = mbean(RcpManagementMBean.MBEAN_NAME, RcpManagementMBean.class);
    try (PanelStandIn panel = panel()) {
      int rooms = management.getQueryRoomsCount();
      int positions = management.getQueryPositionsCount();
      // Neither raw packet counts as a query, so only the two proper queries raise each counter by
      // one.
      panel.sendRaw(agent, new byte[] {3, 2, 0x20, 1, 0, 1, 16});
      panel.sendRaw(agent, new byte[] {3, 1, 0x20, 1, 0});
      panel.queryRooms(agent, 16);
      panel.queryPositions(agent, SYSTEM + "\\nowhere", 16);
      assertEquals(rooms + 1, management.getQueryRoomsCount());
      assertEquals(positions + 1, management.getQueryPositionsCount());
    }
  }

  @Test
  public void queryHostsFindsTheAgentOverTheMulticastGroup() throws Exception {
    // Only in a network namespace of the loopback alone, where the group is routed there (from 127.0.0.2).
    for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      // Skips the test unless every interface is a loopback.
      Assume.assumeTrue(nic.isLoopback());
    }
    Process route = new ProcessBuilder("ip", "route", "replace", "224.0.0.0/4", "dev", "lo", "src", "127.0.0.2")
        .inheritIO().start();
    // A nonzero exit of the route change fails the test.
    assertEquals(0, route.waitFor());
    assertTrue(Arrays.asList(QueryHosts.getHosts(1000)).contains(agent));
  }
}
