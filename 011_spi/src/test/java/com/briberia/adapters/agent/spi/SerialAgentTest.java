/*
 * Checks that the serial agent opens the configured port with the given line settings and passes
 * incoming bytes to dataAvaillable. A socat process joins two pseudo terminals. The agent's end is
 * named to RXTX as a serial port and given to the agent as ComPort. Bytes written at the other end
 * are then read back from a queue that the handler fills. The test is skipped when the agent's pty
 * never appears.
 */
package com.briberia.adapters.agent.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import gnu.io.SerialPort;

import org.junit.Test;

public class SerialAgentTest {
  static class RecordingAgent extends SerialAgent {
    final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();

    /**
     * Drains whatever bytes are available at each call and queues each one as an int from 0 to
     * 255; any error queues -1 instead.
     */
    public void dataAvaillable(InputStream is) {
      try {
        while (is.available() > 0) {
          received.add(is.read());
        }
      } catch (Exception e) {
        received.add(-1);
      }
    }
  }

  /** A pty pair made by socat is the line: bytes written at one end reach dataAvaillable. */
  @Test
  public void opensThePortAndHandsOnIncomingBytes() throws Exception {
    File dir = Files.createTempDirectory("pty").toFile();
    File agentEnd = new File(dir, "ttyS0");
    File otherEnd = new File(dir, "ttyS1");
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + agentEnd, "pty,raw,echo=0,link=" + otherEnd)
        .start();
    try {
      // Waits at most 50 × 100 ms = 5 s for socat to create both links.
      for (int i = 0; i < 50 && !(agentEnd.exists() && otherEnd.exists()); i++) {
        Thread.sleep(100);
      }
      // Skips instead of failing where socat cannot make the pair, for example where socat is not
      // installed.
      assumeTrue("socat made no pty pair", agentEnd.exists());
      // Resolves the link to the pty device it points at.
      String port = agentEnd.getCanonicalPath();
      // Names the pty to RXTX as a serial port before the agent opens it.
      System.setProperty("gnu.io.rxtx.SerialPorts", port);

      RecordingAgent agent = new RecordingAgent();
      // br, db, sb and parity are checked below as 38400 baud, 8 data bits, 2 stop bits and even
      // parity.
      agent.start(new String[] {"deviceUid=d", "simulation=1", "useserial=1", "baseURI=agent.kayak://local/",
          "ComPort=" + port, "ComPortBufferSize=1024", "br=38400", "db=8", "sb=2", "parity=EVEN"});
      try {
        SerialPort serial = agent.getSerialPort();
        assertEquals(38400, serial.getBaudRate());
        assertEquals(SerialPort.DATABITS_8, serial.getDataBits());
        assertEquals(SerialPort.STOPBITS_2, serial.getStopBits());
        assertEquals(SerialPort.PARITY_EVEN, serial.getParity());
        try (FileOutputStream out = new FileOutputStream(otherEnd)) {
          out.write(new byte[] {0x10, 0x02, 0x7f});
        }
        Integer[] got = new Integer[3];
        // Polls three times; a byte that never arrives leaves null in its slot, and the comparison
        // fails.
        for (int i = 0; i < 3; i++) {
          got[i] = agent.received.poll(5, TimeUnit.SECONDS);
        }
        assertArrayEquals(new Integer[] {0x10, 0x02, 0x7f}, got);
      } finally {
        agent.stop();
      }
    } finally {
      // Ending socat removes the pty pair.
      socat.destroy();
    }
  }
}
