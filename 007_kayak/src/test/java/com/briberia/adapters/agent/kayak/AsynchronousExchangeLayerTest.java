/*
 * Drives the exchange layer byte by byte over an in-memory Wire whose written queue records what
 * the layer sends. One test checks that a frame with a spoiled checksum is answered with 0x15 and
 * not handed on, while a good frame gets 0x06 and reaches the listener. The other checks that
 * sendCommand returns on 0x06, throws NackException on 0x15 and throws WaitTimeoutException when
 * nothing answers.
 */
package com.briberia.adapters.agent.kayak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.adapters.agent.kayak.common.NackException;
import com.briberia.adapters.agent.kayak.common.WaitTimeoutException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AsynchronousExchangeLayerTest {
  private final Wire line = new Wire();
  /**
   * The Wire is never connected, so every byte the layer writes stays in written for the test to
   * poll.
   */
  private final AsynchronousExchangeLayer layer = new AsynchronousExchangeLayer(line, null);

  private void receive(int... bytes) {
    for (int b : bytes) {
      layer.processRawData(b);
    }
  }

  @Test
  public void aGoodFrameIsAckedAndHandedOnAndABadOneNacked() throws Exception {
    List<int[]> got = new ArrayList<int[]>();
    layer.addListener(got::add);
    int[] report = Packet.constructCrosspointStatusReport(1, 0, 12, true);
    int[] bad = report.clone();
    // Flipping the low bit of the last byte, the checksum, makes the frame fail its check.
    bad[bad.length - 1] ^= 1;

    receive(0x41, 0x06);
    receive(bad);
    assertEquals(Integer.valueOf(0x15), line.written.poll());
    assertTrue(got.isEmpty());

    receive(report);
    assertEquals(Integer.valueOf(0x06), line.written.poll());
    assertEquals(1, got.size());
    int[] handedOn = got.get(0);
    // The handed-on array starts with the length byte, which counts the bytes after it.
    assertEquals(handedOn.length, handedOn[0] + 1);
    assertEquals(MessageType.CROSSPOINT_STATUS_REPORT.getId(), Packet.getMsgTypeWithOutSTX(handedOn, handedOn.length));
    assertTrue(line.written.isEmpty());
  }

  @Test
  public void anAckOrNackReleasesTheSenderAndSilenceTimesOut() throws Exception {
    int[] nop = Packet.constructNop();
    for (int answer : new int[] {0x06, 0x15}) {
      new Thread(() -> {
        try {
          for (int i = 0; i < nop.length; i++) {
            // Takes the whole NOP off the line before answering, so the answer comes while
            // sendCommand is waiting.
            line.written.take();
          }
          Thread.sleep(100);
          layer.processRawData(answer);
        } catch (InterruptedException e) {
          // done
        }
      }).start();
      long before = System.currentTimeMillis();
      try {
        layer.sendCommand(nop);
        assertEquals(0x06, answer);
      } catch (NackException e) {
        assertEquals(0x15, answer);
      }
      // An answer sent after 100 ms must release the sender within two seconds.
      assertTrue(System.currentTimeMillis() - before < 2000);
    }

    try {
      layer.sendCommand(nop);
      fail("no timeout");
    } catch (WaitTimeoutException e) {
      // expected
    }
    // The earlier loops took their NOPs off the line, so what is left is the timed-out send,
    // written in full.
    int[] sent = new int[nop.length];
    for (int i = 0; i < sent.length; i++) {
      sent[i] = line.written.poll();
    }
    assertArrayEquals(nop, sent);
  }
}
