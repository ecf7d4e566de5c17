// Stands in for the platform's router library: a crosspoint.
package com.briberia.icontrol.routers.common;

import java.util.Arrays;

public class CrosspointImpl implements Crosspoint {
  private static final long serialVersionUID = 1L;

  private final int source;
  private final int dest;
  private final int[] levels;

  public CrosspointImpl(int source, int dest, int[] levels) {
    this.source = source;
    this.dest = dest;
    this.levels = levels;
  }

  public int getSource() {
    return source;
  }

  public int getDest() {
    return dest;
  }

  public int[] getLevels() {
    return levels;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Crosspoint && ((Crosspoint) o).getSource() == source && ((Crosspoint) o).getDest() == dest
        && Arrays.equals(((Crosspoint) o).getLevels(), levels);
  }

  @Override
  public int hashCode() {
    return source * 31 + dest;
  }

  @Override
  public String toString() {
    return source + "->" + dest + Arrays.toString(levels);
  }
}
