// Stands in for the platform's alarm dispatcher: sets the state of the alarms of a device.
package com.briberia.monako.generic.alarms;

public interface AlarmDispatcher {
  /** Sets the state of the alarm "name" of the device at uri; type tells a binary (1) from a textual (4) alarm. */
  void dispatch(String uri, String name, int state, String text, int type);

  /** The same, with the alarm's path in the alarm tree and the device it belongs to. */
  void dispatch(String uri, String name, int state, String text, String[] basePath, String deviceClass,
      String deviceUri, int type);

  /** Drops every alarm of the device at the URI. */
  void unregister(String uri);
}
