// Stands in for the platform's activation plug of the alarm service: starts the source of an alarm URI for its first consumer and stops it when the last leaves.
package com.briberia.adapter.gsmservice.core.activation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmConsumer;

public abstract class AbstractActivationPlug {
  private final Map<URINode, Set<AlarmConsumer>> consumers = new HashMap<URINode, Set<AlarmConsumer>>();

  /** True when the consumer is the URI's first. */
  protected synchronized boolean addConsumer(URINode uri, AlarmConsumer consumer) {
    Set<AlarmConsumer> set = consumers.computeIfAbsent(uri, k -> new HashSet<AlarmConsumer>());
    return set.add(consumer) && set.size() == 1;
  }

  /** True when the consumer was the URI's last. */
  protected synchronized boolean removeConsumer(URINode uri, AlarmConsumer consumer) {
    Set<AlarmConsumer> set = consumers.get(uri);
    if (set == null || !set.remove(consumer) || !set.isEmpty()) {
      return false;
    }
    consumers.remove(uri);
    return true;
  }

  public abstract boolean supportsAlarm(URINode alarmUri);

  public abstract void activate(URINode alarmUri, AlarmConsumer consumer);

  public abstract void deactivate(URINode alarmUri, AlarmConsumer consumer);
}
