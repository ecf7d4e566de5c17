// Stands in for the platform's GPI line values: the states written to its out control, the statuses it reports (10 off, 30 on).
package com.briberia.monako.data;

public final class GPI_Line {
  public static final State OFF = new State("off", 0);
  public static final State ON = new State("on", 1);

  public static final StatusState OFF_STATUS = StatusState.LEVEL_NORMAL;
  public static final StatusState ON_STATUS = StatusState.LEVEL_CRITICAL;

  private GPI_Line() {
  }
}
