// Stands in for the platform's queued alarm client: queues each call and hands it on to the alarm service MBean.
package com.briberia.monako.generic.alarms;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.commons.management.MBeanConnector;

public class QueuedAlarmDispatcher implements AlarmDispatcher {
  private static final Log log = LogFactory.getLog(QueuedAlarmDispatcher.class);

  private final MBeanConnector<AlarmDispatcherMBean> connector;
  private final BlockingQueue<Consumer<AlarmDispatcher>> queue = new LinkedBlockingQueue<Consumer<AlarmDispatcher>>();
  private Thread thread;

  public QueuedAlarmDispatcher(JMXServiceURL url, String mbeanName) {
    this.connector = new MBeanConnector<AlarmDispatcherMBean>(url, mbeanName, AlarmDispatcherMBean.class);
  }

  public synchronized void start() {
    if (thread != null) {
      return;
    }
    connector.start();
    thread = new Thread(this::run, "QueuedAlarmDispatcher");
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stop() {
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
    connector.abort();
  }

  public void dispatch(String uri, String name, int state, String text, int type) {
    queue.add(d -> d.dispatch(uri, name, state, text, type));
  }

  public void dispatch(String uri, String name, int state, String text, String[] basePath, String deviceClass,
      String deviceUri, int type) {
    queue.add(d -> d.dispatch(uri, name, state, text, basePath, deviceClass, deviceUri, type));
  }

  public void unregister(String uri) {
    queue.add(d -> d.unregister(uri));
  }

  /** Hands the calls on in order, each once the service is reached. */
  private void run() {
    try {
      while (true) {
        Consumer<AlarmDispatcher> call = queue.take();
        AlarmDispatcher service;
        while ((service = connector.getMBean()) == null) {
          Thread.sleep(100);
        }
        try {
          call.accept(service);
        } catch (RuntimeException e) {
          log.error("Alarm call failed", e);
        }
      }
    } catch (InterruptedException e) {
      // stopped
    }
  }
}
