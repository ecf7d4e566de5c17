// Stands in for the platform's queue that hands its items on at each tick.
package com.briberia.commons.util.queue;

public interface TickQueue {
  void add(Object item);

  void addDataSink(TickQueueDataSink sink);

  void start();

  void stop();
}
