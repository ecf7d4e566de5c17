// Stands in for the platform's alarm service MBean, which keeps the current state of every alarm.
package com.briberia.monako.generic.alarms;

public interface AlarmDispatcherMBean extends AlarmDispatcher {
  String MBEAN_NAME = "com.briberia.monako.generic.alarms:name=AlarmDispatcher";

  /** The state of the alarm "name" of the device at uri, or null when it has none. */
  Integer getState(String uri, String name);

  /** The text of the alarm "name" of the device at uri, or null when it has none. */
  String getText(String uri, String name);
}
