// Stands in for the platform's alarm service: the MBean that keeps the current state per URI, logs each change and
// hands it on to the alarm server (GSMServer), as the alarm of the URI.
package com.briberia.monako.generic.alarms;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.server.core.GSMServer;

public class AlarmService implements AlarmDispatcherMBean {
  private static final Log log = LogFactory.getLog(AlarmService.class);

  /** URI, then alarm name, then {state, text}. */
  private final Map<String, Map<String, Object[]>> alarms = new ConcurrentHashMap<String, Map<String, Object[]>>();

  public void dispatch(String uri, String name, int state, String text, int type) {
    dispatch(uri, name, state, text, null, null, null, type);
  }

  public void dispatch(String uri, String name, int state, String text, String[] basePath, String deviceClass,
      String deviceUri, int type) {
    Object[] old = alarms.computeIfAbsent(uri, k -> new ConcurrentHashMap<String, Object[]>())
        .put(name, new Object[] {state, text});
    if (old == null || !old[0].equals(state) || !String.valueOf(old[1]).equals(String.valueOf(text))) {
      log.info("Alarm " + uri + " " + name + " = " + state + " (" + text + ") type " + type
          + (basePath == null ? "" : " path " + Arrays.toString(basePath)) + (deviceUri == null ? "" : " device "
          + deviceClass + " " + deviceUri));
      try {
        AlarmImpl alarm = new AlarmImpl(new AlarmDescriptorImpl(URI.create(uri), name, basePath, deviceClass,
            deviceUri == null ? null : URI.create(deviceUri), type), old == null ? 0 : ((Integer) old[0]).byteValue(),
            (byte) state, System.currentTimeMillis());
        alarm.setText(text);
        GSMServer.getInstance().dispatchAlarms(new AlarmImpl[] {alarm}, this);
      } catch (IllegalArgumentException e) {
        log.warn("Alarm " + uri + " not handed to the alarm server", e);
      }
    }
  }

  public void unregister(String uri) {
    if (alarms.remove(uri) != null) {
      log.info("Alarms of " + uri + " removed");
    }
  }

  public Integer getState(String uri, String name) {
    Object[] alarm = alarms.getOrDefault(uri, Map.of()).get(name);
    return alarm == null ? null : (Integer) alarm[0];
  }

  public String getText(String uri, String name) {
    Object[] alarm = alarms.getOrDefault(uri, Map.of()).get(name);
    return alarm == null ? null : (String) alarm[1];
  }
}
