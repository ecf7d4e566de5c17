// Stands in for the platform's base of the DAQ alarm factories: the plug-in, the DAQ, the descriptors made so far by alarm URI, and the URIs of a status's alarm and device.
package com.briberia.adapter.gsmplugin.daq;

import java.util.HashMap;
import java.util.Map;

import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.data.Status;

public class GSMAlarmFactoryKX {
  protected final DAQBridge daq;
  /** The descriptors made, by alarm URI; also the lock of their changes. */
  protected final Map<URINode, AlarmDescriptor> alarmDescriptors = new HashMap<URINode, AlarmDescriptor>();
  private final GSMPluginKX plugin;

  public GSMAlarmFactoryKX(GSMPluginKX plugin, DAQBridge daq) {
    this.plugin = plugin;
    this.daq = daq;
    plugin.alarmFactory = this;
  }

  public GSMPluginKX getPlugin() {
    return plugin;
  }

  public String getDevClass() {
    return plugin.getDevClass();
  }

  /** The URI of the status's alarm: the status's own. */
  protected URINode getAlarmURI(Status status) {
    return status.getURI();
  }

  /** The URI of the device of the status's alarm: its entity's (its parent's). */
  protected URINode getDevURI(Status status) {
    return status.getParent() == null ? status.getURI() : status.getParent().getURI();
  }
}
