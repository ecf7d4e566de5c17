// Stands in for the platform's alarm: its descriptor, its state, the state before it and its text.
package com.briberia.icontrol.gsm.common;

public interface Alarm {
  AlarmDescriptor getDescriptor();

  byte getPreviousState();

  byte getState();

  String getText();
}
