// Stands in for the platform's status levels of live data, with the values the code switches on.
package com.briberia.monako.data;

public enum StatusState {
  LEVEL_DISABLED(0), LEVEL_NORMAL(10), LEVEL_MINOR(20), LEVEL_MAJOR(25), LEVEL_CRITICAL(30);

  private final int value;

  StatusState(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /** The level of the value, or null. */
  public static StatusState valueOf(int value) {
    for (StatusState state : values()) {
      if (state.value == value) {
        return state;
      }
    }
    return null;
  }
}
