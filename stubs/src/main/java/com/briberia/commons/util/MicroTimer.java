// Stands in for the platform's fine clock.
package com.briberia.commons.util;

public final class MicroTimer {
  private MicroTimer() {
  }

  /** Milliseconds of a monotonic clock, with a fraction. */
  public static double queryTimer() {
    return System.nanoTime() / 1000000.0;
  }
}
