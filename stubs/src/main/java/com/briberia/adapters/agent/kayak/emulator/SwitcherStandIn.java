// Stands in for the production switcher at the far end of the serial line (one end of a pty pair made by socat).
package com.briberia.adapters.agent.kayak.emulator;

import com.briberia.adapters.agent.kayak.AsynchronousExchangeLayer;
import com.briberia.adapters.agent.kayak.MessageType;
import com.briberia.adapters.agent.kayak.Packet;
import com.briberia.adapters.agent.kayak.common.AsynchronousExchangeListener;
import com.briberia.adapters.agent.kayak.common.SerialHandle;
import com.briberia.adapters.agent.kayak.common.SwitcherAgentException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the switcher's crosspoints (5 levels x 10 outputs), the long and short names of its 256
 * inputs and its tally bitmaps (5 systems x 3 colours), answers every frame with ACK or NACK,
 * answers each update request with the current state and sends later changes of what was asked
 * for. Requests out of range or of unknown type are answered with an error message.
 * <p>
 * By hand: {@code main} takes the pty end, then reads commands from standard input:
 * {@code xp <level> <dest> <source>}, {@code cut <level>}, {@code name <input> <long> <short>},
 * {@code tally <source> <system> <colour> 0|1}, {@code init}, {@code version},
 * {@code error <no> <text>}, {@code mute}, {@code unmute}.
 */
public class SwitcherStandIn implements SerialHandle, AsynchronousExchangeListener {
  private static final Log log = LogFactory.getLog(SwitcherStandIn.class);
  public static final int MAJOR_VERSION = 1;
  public static final int MINOR_VERSION = 0;
  public static final int ERROR_UNKNOWN_MESSAGE = 1;
  public static final int ERROR_OUT_OF_RANGE = 2;

  private final int[][] crosspoints = new int[5][10];
  private final String[] longNames = new String[256];
  private final String[] shortNames = new String[256];
  private final int[][][] tallies = new int[5][3][Packet.TALLY_BITMAP_LENGTH];
  /** What the agent asked to be kept up to date on: "xp l d", "names true|false", "tally s c". */
  private final Set<String> subscriptions = new HashSet<String>();

  private final InputStream in;
  private final OutputStream out;
  private final AsynchronousExchangeLayer exchange = new AsynchronousExchangeLayer(this, null);
  private final BlockingQueue<int[]> toSend = new LinkedBlockingQueue<int[]>();
  private volatile boolean muted;
  private volatile boolean stopped;

  /** Opens the pty end; the inputs are named "IN n" and "In". */
  public SwitcherStandIn(String port) throws IOException {
    this.in = new FileInputStream(port);
    this.out = new FileOutputStream(port);
    for (int i = 0; i < 256; i++) {
      longNames[i] = "IN " + i;
      shortNames[i] = "I" + i;
    }
    exchange.addListener(this);
  }

  public static void main(String[] args) throws Exception {
    SwitcherStandIn switcher = new SwitcherStandIn(args[0]);
    switcher.start();
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = console.readLine()) != null) {
      try {
        switcher.command(line.trim().split("\\s+"));
      } catch (Exception e) {
        System.out.println("? " + e);
      }
    }
    switcher.stop();
  }

  private void command(String[] w) throws SwitcherAgentException {
    switch (w[0]) {
      case "xp": setCrosspoint(i(w[1]), i(w[2]), i(w[3])); break;
      case "cut": cut(i(w[1])); break;
      case "name": setName(i(w[1]), w[2], w[3]); break;
      case "tally": setTally(i(w[1]), i(w[2]), i(w[3]), "1".equals(w[4])); break;
      case "init": send(Packet.constructInitRequest()); break;
      case "version": send(Packet.constructVersionResponse(MAJOR_VERSION, MINOR_VERSION)); break;
      case "error": send(Packet.constructError(i(w[1]), w[2])); break;
      case "mute": setMuted(true); break;
      case "unmute": setMuted(false); break;
      default: System.out.println("? " + w[0]);
    }
  }

  private static int i(String s) {
    return Integer.parseInt(s);
  }

  /** Starts reading the line and sending the queued frames. */
  public void start() {
    Thread reader = new Thread(this::read, "Switcher stand-in reader");
    reader.setDaemon(true);
    reader.start();
    Thread sender = new Thread(this::sendQueued, "Switcher stand-in sender");
    sender.setDaemon(true);
    sender.start();
  }

  public void stop() {
    stopped = true;
    toSend.add(new int[0]);
    try {
      in.close();
      out.close();
    } catch (IOException e) {
      log.warn("Cannot close the line", e);
    }
  }

  /** While muted, every byte from the agent is dropped, so nothing is acknowledged. */
  public void setMuted(boolean muted) {
    this.muted = muted;
  }

  public synchronized void setCrosspoint(int level, int destination, int source) throws SwitcherAgentException {
    crosspoints[level][destination] = source;
    if (subscriptions.contains("xp " + level + " " + destination)) {
      send(Packet.constructCrosspointStatusReport(level, destination, source, true));
    }
  }

  /** Swaps program and preview of a level and reports both in one block. */
  public synchronized void cut(int level) throws SwitcherAgentException {
    int pgm = crosspoints[level][0];
    crosspoints[level][0] = crosspoints[level][1];
    crosspoints[level][1] = pgm;
    send(Packet.constructBlock(Arrays.asList(
        Packet.constructCrosspointStatusReport(level, 0, crosspoints[level][0], true),
        Packet.constructCrosspointStatusReport(level, 1, crosspoints[level][1], true))));
  }

  public synchronized void setName(int input, String longName, String shortName) throws SwitcherAgentException {
    longNames[input] = longName;
    shortNames[input] = shortName;
    if (subscriptions.contains("names true")) {
      send(Packet.constructInputNameResponse(input, longName, true, true));
    }
    if (subscriptions.contains("names false")) {
      send(Packet.constructInputNameResponse(input, shortName, false, true));
    }
  }

  public synchronized void setTally(int source, int system, int colour, boolean on) throws SwitcherAgentException {
    int mask = 0x80 >> (source % 8);
    tallies[system][colour][source / 8] = on ? tallies[system][colour][source / 8] | mask
        : tallies[system][colour][source / 8] & ~mask;
    if (subscriptions.contains("tally " + system + " " + colour)) {
      send(Packet.constructTallyOutResponse(system, colour, tallies[system][colour], true));
    }
  }

  /** Queues a frame; the sender thread puts it on the line and waits for its ACK. */
  public void send(int[] frame) {
    toSend.add(frame);
  }

  /** Answers the agent's requests; runs on the reader thread, so the answers are queued. */
  public synchronized void commandReceived(int[] cmd) {
    int[] a = new int[1];
    int[] b = new int[1];
    boolean[] isLong = new boolean[1];
    try {
      switch (MessageType.getEnum(Packet.getMsgTypeWithOutSTX(cmd, cmd.length))) {
        case NOP:
          break;
        case VERSION_REQUEST:
          send(Packet.constructVersionResponse(MAJOR_VERSION, MINOR_VERSION));
          break;
        case CROSSPOINT_STATUS_UPDATE_REQUEST:
          Packet.parseCrosspointStatusUpdateRequest(cmd, a, b);
          if (a[0] < crosspoints.length && b[0] < crosspoints[0].length) {
            subscriptions.add("xp " + a[0] + " " + b[0]);
            send(Packet.constructCrosspointStatusReport(a[0], b[0], crosspoints[a[0]][b[0]], false));
          } else {
            send(Packet.constructError(ERROR_OUT_OF_RANGE, "no level " + a[0] + " output " + b[0]));
          }
          break;
        case INPUT_NAME_UPDATE_REQUEST:
          Packet.parseInputNameUpdateRequest(cmd, isLong);
          subscriptions.add("names " + isLong[0]);
          Map<Integer, String> names = new LinkedHashMap<Integer, String>();
          int perFrame = isLong[0] ? 27 : 50;
          for (int i = 0; i < 256; i++) {
            names.put(i, isLong[0] ? longNames[i] : shortNames[i]);
            if (names.size() == perFrame || i == 255) {
              send(Packet.constructInputNameResponse(names, isLong[0], false));
              names.clear();
            }
          }
          break;
        case TALLY_OUT_UPDATE_REQUEST:
          Packet.parseTallyOutUpdateRequest(cmd, a, b);
          if (a[0] < tallies.length && b[0] < tallies[0].length) {
            subscriptions.add("tally " + a[0] + " " + b[0]);
            send(Packet.constructTallyOutResponse(a[0], b[0], tallies[a[0]][b[0]], false));
          } else {
            send(Packet.constructError(ERROR_OUT_OF_RANGE, "no tally " + a[0] + " colour " + b[0]));
          }
          break;
        default:
          send(Packet.constructError(ERROR_UNKNOWN_MESSAGE, "unknown message " + cmd[1] + "/" + cmd[2]));
      }
    } catch (SwitcherAgentException e) {
      log.warn("Cannot answer a request", e);
    }
  }

  private void read() {
    try {
      int b;
      while ((b = in.read()) >= 0) {
        if (!muted) {
          exchange.processRawData(b);
        }
      }
    } catch (IOException e) {
      if (!stopped) {
        log.warn("Cannot read the line", e);
      }
    }
  }

  private void sendQueued() {
    try {
      while (!stopped) {
        int[] frame = toSend.take();
        if (frame.length > 0) {
          try {
            exchange.sendCommand(frame);
          } catch (Exception e) {
            log.warn("Frame not acknowledged: " + e);
          }
        }
      }
    } catch (InterruptedException e) {
      // stopped
    }
  }

  public void sendRawData(int data) throws IOException {
    out.write(data);
  }

  public void flushRawData() throws IOException {
    out.flush();
  }
}
