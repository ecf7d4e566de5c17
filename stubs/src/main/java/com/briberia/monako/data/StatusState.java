// Stands in for the platform's state level of a status: its value, 10 being normal; equal when the values are equal.
package com.briberia.monako.data;

import java.io.Serializable;

public final class StatusState implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final StatusState LEVEL_DISABLED = new StatusState(0);
  public static final StatusState LEVEL_NORMAL = new StatusState(10);
  public static final StatusState LEVEL_MINOR = new StatusState(20);
  public static final StatusState LEVEL_MAJOR = new StatusState(25);
  public static final StatusState LEVEL_CRITICAL = new StatusState(30);

  private final int value;

  private StatusState(int value) {
    this.value = value;
  }

  /** The state of the value. */
  public static StatusState valueOf(int value) {
    return value == 0 ? LEVEL_DISABLED : value == 10 ? LEVEL_NORMAL : new StatusState(value);
  }

  public int getValue() {
    return value;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof StatusState && ((StatusState) other).value == value;
  }

  @Override
  public int hashCode() {
    return value;
  }

  @Override
  public String toString() {
    return "StatusState " + value;
  }
}
