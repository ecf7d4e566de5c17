// Stands in for the platform's alarm: a state change of the alarm of a descriptor at a time.
package com.briberia.icontrol.gsm.common;

import java.io.Serializable;

public class AlarmImpl implements Alarm, Serializable {
  private static final long serialVersionUID = 1L;

  private final AlarmDescriptor descriptor;
  private final byte previousState;
  private final byte state;
  private final long timestamp;
  private String text;

  public AlarmImpl(AlarmDescriptor descriptor, byte previousState, byte state, long timestamp) {
    this.descriptor = descriptor;
    this.previousState = previousState;
    this.state = state;
    this.timestamp = timestamp;
  }

  /** The same with a state given as an int (a status level), kept as a byte. */
  public AlarmImpl(AlarmDescriptor descriptor, byte previousState, int state, long timestamp) {
    this(descriptor, previousState, (byte) state, timestamp);
  }

  public AlarmDescriptor getDescriptor() {
    return descriptor;
  }

  public byte getPreviousState() {
    return previousState;
  }

  public byte getState() {
    return state;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return descriptor + " " + previousState + " -> " + state + (text == null ? "" : " " + text);
  }
}
