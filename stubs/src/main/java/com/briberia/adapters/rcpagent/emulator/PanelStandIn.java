// Stands in for a remote-control panel (a device): asks the agent for rooms, positions and its MAC over UDP, logs in
// over TCP, sends mouse, key and keyboard packets, and keeps what the agent writes back (LEDs, LCD, keyboard LEDs).
package com.briberia.adapters.rcpagent.emulator;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PanelStandIn implements AutoCloseable {
  /** The agent's discovery port for unicast queries; replies come back to port 5120 of the panel. */
  public static final int QUERY_PORT = 5121;
  public static final int REPLY_PORT = 5120;

  private final DatagramSocket udp;
  private Socket tcp;
  private int sessionUdpPort;
  private final List<String> received = new ArrayList<String>();

  /** A panel at the address (a loopback address other than the agent's, e.g. 127.0.0.2). */
  public PanelStandIn(InetAddress address) throws IOException {
    udp = new DatagramSocket(null);
    udp.setReuseAddress(true);
    udp.bind(new InetSocketAddress(address, REPLY_PORT));
    udp.setSoTimeout(2000);
  }

  /** The rooms reply: "ADDRESS SYSTEM\room" per room, then "crc " and the CRC of the names in hex. */
  public List<String> queryRooms(InetAddress agent, int maxLength) throws IOException {
    ByteBuffer reply = query(agent, 0x2001, 0x2101, new byte[] {(byte) maxLength});
    List<String> rooms = new ArrayList<String>();
    int length = reply.getShort(4) & 0xFFFF;
    for (int off = 6; off < 6 + length - 2; off += 4 + maxLength) {
      rooms.add(InetAddress.getByAddress(Arrays.copyOfRange(reply.array(), off, off + 4)).getHostAddress() + " "
          + new String(reply.array(), off + 4, maxLength, StandardCharsets.US_ASCII).replace("\0", ""));
    }
    rooms.add(String.format("crc %04x", reply.getShort(4 + length) & 0xFFFF));
    return rooms;
  }

  /** The users of the room ("SYSTEM\room"), each cut to maxLength. */
  public List<String> queryPositions(InetAddress agent, String room, int maxLength) throws IOException {
    byte[] name = room.getBytes(StandardCharsets.US_ASCII);
    byte[] payload = new byte[1 + name.length];
    payload[0] = (byte) maxLength;
    System.arraycopy(name, 0, payload, 1, name.length);
    ByteBuffer reply = query(agent, 0x2011, 0x2111, payload);
    List<String> users = new ArrayList<String>();
    for (int off = 10; off < 6 + (reply.getShort(4) & 0xFFFF); off += maxLength) {
      users.add(new String(reply.array(), off, maxLength, StandardCharsets.US_ASCII).replace("\0", ""));
    }
    return users;
  }

  /** The MAC update reply: "ADDRESS MAC". */
  public String queryMac(InetAddress agent) throws IOException {
    ByteBuffer reply = query(agent, 0x3000, 0x3100, new byte[0]);
    StringBuilder mac = new StringBuilder();
    for (int i = 10; i < 16; i++) {
      mac.append(String.format(i == 10 ? "%02x" : ":%02x", reply.get(i)));
    }
    return InetAddress.getByAddress(Arrays.copyOfRange(reply.array(), 6, 10)).getHostAddress() + " " + mac;
  }

  /** Sends the bytes as they are to the agent's query port. */
  public void sendRaw(InetAddress agent, byte[] datagram) throws IOException {
    udp.send(new DatagramPacket(datagram, datagram.length, agent, QUERY_PORT));
  }

  /** Sends the query and gives the first reply of the opcode (the agent repeats its replies). */
  private ByteBuffer query(InetAddress agent, int opcode, int replyOpcode, byte[] payload) throws IOException {
    // the copies of earlier replies go first
    udp.setSoTimeout(200);
    try {
      while (true) {
        udp.receive(new DatagramPacket(new byte[65507], 65507));
      }
    } catch (SocketTimeoutException e) {
      udp.setSoTimeout(2000);
    }
    byte[] request = packet(opcode, payload);
    udp.send(new DatagramPacket(request, request.length, agent, QUERY_PORT));
    while (true) {
      DatagramPacket reply = new DatagramPacket(new byte[65507], 65507);
      udp.receive(reply);
      ByteBuffer buffer = ByteBuffer.wrap(reply.getData());
      if (buffer.get(0) == 3 && buffer.get(1) == 1 && (buffer.getShort(2) & 0xFFFF) == replyOpcode) {
        return buffer;
      }
    }
  }

  /**
   * Logs in to the agent's TCP port as the user in the room ("SYSTEM\room").
   *
   * @return whether the agent accepted the login
   */
  public boolean login(InetAddress agent, int port, String room, String user) throws IOException, InterruptedException {
    tcp = new Socket(agent, port);
    Thread reader = new Thread(this::read, "Panel stand-in reader");
    reader.setDaemon(true);
    reader.start();
    byte[] names = (room + "\0" + user).getBytes(StandardCharsets.US_ASCII);
    send(0x2002, names);
    return await("login ", "closed").startsWith("login accepted");
  }

  /** Relative mouse motion with the buttons held. */
  public void mouse(int buttons, int dx, int dy) throws IOException {
    send(0x2003, new byte[] {(byte) buttons, (byte) dx, (byte) dy});
  }

  /** A key of the auxiliary (USB) keyboard: its HID modifier byte and usage code. */
  public void auxKey(int modifiers, int usage) throws IOException {
    send(0x2005, new byte[] {0, 0, (byte) modifiers, 0, (byte) usage});
  }

  /** A key of the panel (its event number). */
  public void key(int event) throws IOException {
    send(0x2006, new byte[] {(byte) (event >> 8), (byte) event});
  }

  /** The same packets over the session's UDP port. */
  public void keyOverUdp(int event) throws IOException {
    byte[] packet = packet(0x2006, new byte[] {(byte) (event >> 8), (byte) event});
    udp.send(new DatagramPacket(packet, packet.length, tcp.getInetAddress(), sessionUdpPort));
  }

  private synchronized void send(int opcode, byte[] payload) throws IOException {
    OutputStream out = tcp.getOutputStream();
    out.write(packet(opcode, payload));
    out.flush();
  }

  private static byte[] packet(int opcode, byte[] payload) {
    ByteBuffer packet = ByteBuffer.allocate(6 + payload.length);
    packet.put((byte) 3).put((byte) 1).putShort((short) opcode).putShort((short) payload.length).put(payload);
    return packet.array();
  }

  /** Keeps what the agent writes: "login accepted PORT", "led CMD=STATE", "done CMD", "lcd TEXT", "keyboard LEDS". */
  private void read() {
    try {
      DataInputStream in = new DataInputStream(tcp.getInputStream());
      while (true) {
        byte[] header = new byte[6];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header);
        ByteBuffer p = ByteBuffer.allocate(h.getShort(4) & 0xFFFF);
        in.readFully(p.array());
        switch (h.getShort(2)) {
          case 0x2102:
            sessionUdpPort = p.getShort(1) & 0xFFFF;
            add("login " + (p.get(0) == 0 ? "accepted " + sessionUdpPort : "refused"));
            break;
          case 0x2106:
            add(p.limit() > 2 ? "led " + p.getShort(0) + "=" + p.get(2) : "done " + p.getShort(0));
            break;
          case 0x2107:
            add("lcd " + new String(p.array(), 1, p.limit() - 1, StandardCharsets.US_ASCII).trim());
            break;
          case 0x2104:
            add("keyboard " + p.get(0));
            break;
          default:
            add("opcode " + h.getShort(2));
        }
      }
    } catch (IOException e) {
      add("closed");
    }
  }

  private synchronized void add(String line) {
    received.add(line);
    notifyAll();
  }

  /** What the agent wrote so far. */
  public synchronized List<String> getReceived() {
    return new ArrayList<String>(received);
  }

  /** Waits up to 5 s for a line that starts with one of the prefixes and gives it; IOException when none came. */
  public synchronized String await(String... prefixes) throws IOException, InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      for (String line : received) {
        for (String prefix : prefixes) {
          if (line.startsWith(prefix)) {
            return line;
          }
        }
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        throw new SocketTimeoutException("None of " + Arrays.toString(prefixes) + " in " + received);
      }
      wait(left);
    }
  }

  public void close() throws IOException {
    udp.close();
    if (tcp != null) {
      tcp.close();
    }
  }

  /**
   * By hand: {@code PanelStandIn PANEL_ADDRESS AGENT_ADDRESS TCP_PORT}, then on stdin: rooms, positions ROOM,
   * mac, login ROOM USER, mouse BUTTONS DX DY, aux MODIFIERS USAGE, key EVENT.
   */
  public static void main(String[] args) throws Exception {
    InetAddress agent = InetAddress.getByName(args[1]);
    try (PanelStandIn panel = new PanelStandIn(InetAddress.getByName(args[0]))) {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while ((line = in.readLine()) != null) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
          case "rooms": System.out.println(panel.queryRooms(agent, 16)); break;
          case "positions": System.out.println(panel.queryPositions(agent, w[1], 16)); break;
          case "mac": System.out.println(panel.queryMac(agent)); break;
          case "login": System.out.println(panel.login(agent, Integer.parseInt(args[2]), w[1], w[2])); break;
          case "mouse": panel.mouse(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])); break;
          case "aux": panel.auxKey(Integer.parseInt(w[1]), Integer.decode(w[2])); break;
          case "key": panel.key(Integer.parseInt(w[1])); break;
          default: System.out.println("?");
        }
        Thread.sleep(200);
        System.out.println(panel.getReceived());
      }
    }
  }
}
