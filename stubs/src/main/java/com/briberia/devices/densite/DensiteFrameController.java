// Stands in for a Densite frame controller (and frame CPU), a device: it serves the frame bus over TCP on 127.0.0.1, sends the controller's packets and keeps the packets it reads.
package com.briberia.devices.densite;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Packets read with the "more" bit are joined with the next ones from the same source into one.
 * Packets: 0x02, destination, source, count (bits 0-5: 2 + number of parameters, bit 6: more),
 * opcode (2 bytes, big-endian), parameters, then the sum of all bytes before it (mod 256).
 */
public class DensiteFrameController implements Closeable {
  private static final int MAX_PARAMS = 57;

  /** A packet read from the link. */
  public static final class Pdu {
    public final int dest;
    public final int src;
    public final int opcode;
    public final boolean more;
    public final byte[] params;

    Pdu(int dest, int src, int opcode, boolean more, byte[] params) {
      this.dest = dest;
      this.src = src;
      this.opcode = opcode;
      this.more = more;
      this.params = params;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(String.format("dest %d src %d opcode 0x%x%s", dest, src, opcode, more ? " more" : ""));
      for (byte b : params) {
        sb.append(String.format(" %02x", b & 0xFF));
      }
      return sb.toString();
    }
  }

  private final ServerSocket server;
  private final BlockingQueue<Pdu> received = new LinkedBlockingQueue<Pdu>();
  private final Map<Integer, Pdu> pending = new ConcurrentHashMap<Integer, Pdu>();
  private final Map<Integer, byte[][]> answers = new ConcurrentHashMap<Integer, byte[][]>();
  private volatile Socket client;

  /** Listens on 127.0.0.1 at the port (0 for any free one) and serves one link at a time. */
  public DensiteFrameController(int port) throws IOException {
    server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(this::serve, "DensiteFrameController " + getPort());
    accept.setDaemon(true);
    accept.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** True while a card (or client) is connected. */
  public boolean isConnected() {
    Socket s = client;
    return s != null && !s.isClosed();
  }

  /**
   * Whenever a packet with the opcode arrives, its destination sends the replies: each one is
   * {address, opcode high, opcode low, parameters…}, sent only when the address is the packet's
   * destination, or -1.
   */
  public void answer(int opcode, byte[]... replies) {
    answers.put(opcode, replies);
  }

  /** Sends a packet; parameters over 57 bytes go in several packets, the "more" bit set on all but the last. */
  public void send(int src, int dest, int opcode, byte... params) throws IOException {
    Socket s = client;
    if (s == null) {
      throw new IOException("no link");
    }
    int sent = 0;
    OutputStream out = s.getOutputStream();
    synchronized (out) {
      do {
        int len = Math.min(MAX_PARAMS, params.length - sent);
        byte[] pdu = new byte[7 + len];
        pdu[0] = 2;
        pdu[1] = (byte) dest;
        pdu[2] = (byte) src;
        pdu[3] = (byte) ((len + 2) | (sent + len < params.length ? 0x40 : 0));
        pdu[4] = (byte) (opcode >> 8);
        pdu[5] = (byte) opcode;
        System.arraycopy(params, sent, pdu, 6, len);
        int sum = 0;
        for (int i = 0; i < 6 + len; i++) {
          sum += pdu[i];
        }
        pdu[6 + len] = (byte) sum;
        out.write(pdu);
        sent += len;
      } while (sent < params.length);
      out.flush();
    }
  }

  /** The next packet read, waiting at most the time; null if none came. */
  public Pdu receive(long timeoutMillis) throws InterruptedException {
    return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  /** The next packet read with the opcode, dropping the others before it; null if none came in time. */
  public Pdu receive(int opcode, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    Pdu pdu;
    while ((pdu = receive(Math.max(0, end - System.currentTimeMillis()))) != null) {
      if (pdu.opcode == opcode) {
        return pdu;
      }
    }
    return null;
  }

  /** Closes the link to the card, which may connect again. */
  public void dropLink() throws IOException {
    Socket s = client;
    if (s != null) {
      s.close();
    }
  }

  public void close() throws IOException {
    dropLink();
    server.close();
  }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket s = server.accept()) {
        client = s;
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
          if (in.readUnsignedByte() != 2) {
            continue;
          }
          byte[] head = new byte[3];
          in.readFully(head);
          byte[] rest = new byte[(head[2] & 0x3F) + 1];
          in.readFully(rest);
          int sum = 2 + head[0] + head[1] + head[2];
          for (int i = 0; i < rest.length - 1; i++) {
            sum += rest[i];
          }
          if ((byte) sum != rest[rest.length - 1] || rest.length < 3) {
            continue;
          }
          Pdu pdu = new Pdu(head[0] & 0xFF, head[1] & 0xFF, ((rest[0] & 0xFF) << 8) | (rest[1] & 0xFF),
              (head[2] & 0x40) != 0, Arrays.copyOfRange(rest, 2, rest.length - 1));
          Pdu first = pending.remove(pdu.src);
          if (first != null) {
            // a continuation: its parameters are added to those of the first packet
            byte[] all = Arrays.copyOf(first.params, first.params.length + pdu.params.length);
            System.arraycopy(pdu.params, 0, all, first.params.length, pdu.params.length);
            pdu = new Pdu(first.dest, first.src, first.opcode, pdu.more, all);
          }
          if (pdu.more) {
            pending.put(pdu.src, pdu);
            continue;
          }
          received.add(pdu);
          byte[][] replies = answers.get(pdu.opcode);
          if (replies != null) {
            for (byte[] r : replies) {
              if (r[0] < 0 || (r[0] & 0xFF) == pdu.dest) {
                send(pdu.dest, pdu.src, ((r[1] & 0xFF) << 8) | (r[2] & 0xFF), Arrays.copyOfRange(r, 3, r.length));
              }
            }
          }
        }
      } catch (IOException e) {
        client = null;
      }
    }
  }

  /**
   * By hand: java … DensiteFrameController PORT; prints each packet read, and sends each line typed
   * as "src dest opcode [param bytes]", all in hexadecimal (e.g. "0 1 5" for ATTENTION to slot 1).
   */
  public static void main(String[] args) throws Exception {
    DensiteFrameController ctrl = new DensiteFrameController(Integer.parseInt(args[0]));
    Thread print = new Thread(() -> {
      try {
        while (true) {
          System.out.println("< " + ctrl.received.take());
        }
      } catch (InterruptedException e) {
        return;
      }
    });
    print.setDaemon(true);
    print.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      String[] f = line.trim().split("\\s+");
      if (f.length < 3) {
        continue;
      }
      byte[] params = new byte[f.length - 3];
      for (int i = 0; i < params.length; i++) {
        params[i] = (byte) Integer.parseInt(f[i + 3], 16);
      }
      ctrl.send(Integer.parseInt(f[0], 16), Integer.parseInt(f[1], 16), Integer.parseInt(f[2], 16), params);
    }
    ctrl.close();
  }
}
