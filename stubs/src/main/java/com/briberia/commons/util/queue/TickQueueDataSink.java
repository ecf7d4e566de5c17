// Stands in for the platform's consumer of a tick queue.
package com.briberia.commons.util.queue;

import java.util.List;

public interface TickQueueDataSink {
  /** The items queued since the last tick, in the queue's order. */
  void unqueue(List items);
}
