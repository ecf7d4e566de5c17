// Stands in for the platform's alarm server: keeps the alarm descriptors of each plug-in and the current alarm per URI, tells the consumers activated on a URI of each change, and activates the plugs that serve it.
package com.briberia.icontrol.gsm.server.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.adapter.gsmservice.core.activation.AbstractActivationPlug;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;

public class GSMServer {
  private static final Log log = LogFactory.getLog(GSMServer.class);
  private static final GSMServer INSTANCE = new GSMServer();

  /** A plug-in's change of an alarm whose descriptor another plug-in added. */
  public static class PluginNotOwnerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PluginNotOwnerException(String message) {
      super(message);
    }
  }

  private final Map<String, Alarm> current = new ConcurrentHashMap<String, Alarm>();
  private final Map<String, List<AlarmConsumer>> consumers = new ConcurrentHashMap<String, List<AlarmConsumer>>();
  private final Map<String, AlarmDescriptor> descriptors = new ConcurrentHashMap<String, AlarmDescriptor>();
  private final Map<String, Object> owners = new ConcurrentHashMap<String, Object>();
  private final List<AbstractActivationPlug> plugs = new CopyOnWriteArrayList<AbstractActivationPlug>();

  public static GSMServer getInstance() {
    return INSTANCE;
  }

  /** Adds a plug, activated for the consumers of the alarm URIs it supports. */
  public void addActivationPlug(AbstractActivationPlug plug) {
    plugs.add(plug);
  }

  public void removeActivationPlug(AbstractActivationPlug plug) {
    plugs.remove(plug);
  }

  public void addConsumer(String uri, AlarmConsumer consumer) {
    consumers.computeIfAbsent(uri, k -> new CopyOnWriteArrayList<AlarmConsumer>()).add(consumer);
    activate(uri, consumer, true);
  }

  /** True when the consumer was activated on the URI. */
  public boolean removeConsumer(String uri, AlarmConsumer consumer) {
    List<AlarmConsumer> list = consumers.get(uri);
    if (list == null || !list.remove(consumer)) {
      return false;
    }
    activate(uri, consumer, false);
    return true;
  }

  private void activate(String uri, AlarmConsumer consumer, boolean on) {
    URINode node = URITreeNode.create(uri);
    for (AbstractActivationPlug plug : plugs) {
      if (plug.supportsAlarm(node)) {
        if (on) {
          plug.activate(node, consumer);
        } else {
          plug.deactivate(node, consumer);
        }
      }
    }
  }

  /** The current alarm at the URI, or null. */
  public Alarm getAlarm(String uri) {
    return current.get(uri);
  }

  /** The descriptor added for the URI, or null. */
  public AlarmDescriptor getAlarmDescriptor(String uri) {
    return descriptors.get(uri);
  }

  /** Adds the plug-in's descriptors; a URI that another plug-in holds is kept by that one. */
  public void addAlarmDescriptors(AlarmDescriptor[] added, Object plugin, long time) {
    for (AlarmDescriptor descriptor : added) {
      String uri = descriptor.getURI().toString();
      if (owners.putIfAbsent(uri, plugin) == null || owners.get(uri) == plugin) {
        descriptors.put(uri, descriptor);
        log.info("Alarm descriptor " + descriptor);
      }
    }
  }

  /** Removes the plug-in's descriptors and their current alarms. */
  public void removeAlarmDescriptors(AlarmDescriptor[] removed, Object plugin, long time) {
    for (AlarmDescriptor descriptor : removed) {
      String uri = descriptor.getURI().toString();
      if (owners.remove(uri, plugin)) {
        descriptors.remove(uri);
        current.remove(uri);
        log.info("Alarm descriptor removed " + descriptor);
      }
    }
  }

  /**
   * Keeps each alarm as the current one of its URI and tells the consumers activated on that URI;
   * an alarm whose descriptor another plug-in added refuses the whole call.
   */
  public void dispatchAlarms(Alarm[] alarms, Object plugin) {
    for (Alarm alarm : alarms) {
      Object owner = owners.get(alarm.getDescriptor().getURI().toString());
      if (owner != null && owner != plugin) {
        throw new PluginNotOwnerException(plugin + " does not own " + alarm.getDescriptor());
      }
    }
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
