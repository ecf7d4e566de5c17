// Stands in for the platform's thread pool: runs each task on a pooled daemon thread under the given name.
package com.briberia.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool {
  private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });

  private ThreadPool() {
  }

  public static void start(final Runnable task, final String threadName) {
    POOL.execute(() -> {
      Thread current = Thread.currentThread();
      String old = current.getName();
      current.setName(threadName);
      try {
        task.run();
      } finally {
        current.setName(old);
      }
    });
  }
}
