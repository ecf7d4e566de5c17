// Stands in for the platform's alarm settings of a GSM plug-in: the alarm URIs whose changes are not logged.
package com.briberia.adapter.gsmplugin.daq;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AlarmConfigHandler {
  private final Set<URI> notLogged = ConcurrentHashMap.newKeySet();

  public boolean isLogEnabled(URI alarmUri) {
    return !notLogged.contains(alarmUri);
  }

  public void setLogEnabled(URI alarmUri, boolean enabled) {
    if (enabled) {
      notLogged.remove(alarmUri);
    } else {
      notLogged.add(alarmUri);
    }
  }
}
