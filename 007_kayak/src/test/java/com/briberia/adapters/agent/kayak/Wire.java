package com.briberia.adapters.agent.kayak;

import com.briberia.adapters.agent.kayak.common.SerialHandle;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A line in memory: the bytes written wait in a queue, or once connected go on a thread of their own to the peer. */
class Wire implements SerialHandle {
  final BlockingQueue<Integer> written = new LinkedBlockingQueue<Integer>();

  void connect(AsynchronousExchangeLayer peer) {
    Thread t = new Thread(() -> {
      try {
        while (true) {
          peer.processRawData(written.take());
        }
      } catch (InterruptedException e) {
        // done
      }
    }, "Wire");
    t.setDaemon(true);
    t.start();
  }

  public void sendRawData(int data) {
    written.add(data & 0xFF);
  }

  public void flushRawData() {
  }
}
