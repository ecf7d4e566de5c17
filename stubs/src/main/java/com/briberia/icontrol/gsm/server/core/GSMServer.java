// Stands in for the platform's alarm server: keeps the current alarm per URI and tells the consumers activated on it of each change.
package com.briberia.icontrol.gsm.server.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;

public class GSMServer {
  private static final Log log = LogFactory.getLog(GSMServer.class);
  private static final GSMServer INSTANCE = new GSMServer();

  private final Map<String, Alarm> current = new ConcurrentHashMap<String, Alarm>();
  private final Map<String, List<AlarmConsumer>> consumers = new ConcurrentHashMap<String, List<AlarmConsumer>>();

  public static GSMServer getInstance() {
    return INSTANCE;
  }

  public void addConsumer(String uri, AlarmConsumer consumer) {
    consumers.computeIfAbsent(uri, k -> new CopyOnWriteArrayList<AlarmConsumer>()).add(consumer);
  }

  /** True when the consumer was activated on the URI. */
  public boolean removeConsumer(String uri, AlarmConsumer consumer) {
    List<AlarmConsumer> list = consumers.get(uri);
    return list != null && list.remove(consumer);
  }

  /** The current alarm at the URI, or null. */
  public Alarm getAlarm(String uri) {
    return current.get(uri);
  }

  /** Keeps each alarm as the current one of its URI and tells the consumers activated on that URI. */
  public void dispatchAlarms(Alarm[] alarms, Object plugin) {
    for (Alarm alarm : alarms) {
      String uri = alarm.getDescriptor().getURI().toString();
      current.put(uri, alarm);
      log.info("Alarm " + alarm);
      for (AlarmConsumer consumer : consumers.getOrDefault(uri, List.of())) {
        try {
          consumer.dispatchAlarms(new Alarm[] {alarm});
        } catch (Exception e) {
          log.error("Alarm consumer failed on " + uri, e);
        }
      }
    }
  }
}
