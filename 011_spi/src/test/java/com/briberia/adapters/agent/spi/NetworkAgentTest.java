/*
 * Checks that the network agent base class listens on the configured protocol and port and passes
 * incoming data to the subclass's handlers. Each test picks a free port, starts a recording agent
 * on loopback in simulation mode, and sends one datagram or one line. It then waits up to five
 * seconds on a queue that the handler fills from the agent's own thread. The agent is stopped in
 * finally so that its port is released.
 */
package com.briberia.adapters.agent.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetworkAgentTest {
  /** NetworkAgent is a base class for agent writers: this one records what it gets. */
  static class RecordingAgent extends NetworkAgent {
    /**
     * Connects the agent's receiving thread to the test; a poll with a timeout turns a missing
     * delivery into null instead of a hang.
     */
    final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

    public void handleUDP(byte[] data) {
      received.add(data);
    }

    public void handleTCP(InputStream in) {
      try {
        // Reads a single line; on an error it queues the exception instead, so the waiting test
        // receives it.
        received.add(new BufferedReader(new InputStreamReader(in)).readLine());
      } catch (Exception e) {
        received.add(e);
      }
    }
  }

  /**
   * Binding port 0 lets the system choose a port, which is closed again; it is only likely, not
   * certain, to be free when the agent binds it.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static RecordingAgent start(String network, int port) throws Exception {
    RecordingAgent agent = new RecordingAgent();
    // simulation=1 avoids the device lookup, so the uid d need not exist; network selects UDP or
    // TCP.
    agent.start(new String[] {"deviceUid=d", "simulation=1", "baseURI=agent.net://local/", "network=" + network,
        "port=" + port, "MaxPacketLength=1500", "ip=127.0.0.1"});
    return agent;
  }

  @Test
  public void datagramReachesHandleUDP() throws Exception {
    int port = freePort();
    RecordingAgent agent = start("UDP", port);
    try (DatagramSocket socket = new DatagramSocket()) {
      byte[] data = {1, 2, 3};
      socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
      // The handler receives the payload bytes, which are compared here by content.
      assertArrayEquals(data, (byte[]) agent.received.poll(5, TimeUnit.SECONDS));
    } finally {
      agent.stop();
    }
  }

  @Test
  public void lineOverTcpReachesHandleTCP() throws Exception {
    int port = freePort();
    RecordingAgent agent = start("TCP", port);
    try (Socket socket = new Socket("127.0.0.1", port)) {
      OutputStream out = socket.getOutputStream();
      // The newline ends readLine in the handler; without it the handler would keep waiting for
      // more input.
      out.write("hello\n".getBytes());
      out.flush();
      assertEquals("hello", agent.received.poll(5, TimeUnit.SECONDS));
    } finally {
      agent.stop();
    }
  }
}
