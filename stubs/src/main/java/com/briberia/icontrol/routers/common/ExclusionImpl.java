// Stands in for the platform's router library: an exclusion, equal to another on the same source and destination.
package com.briberia.icontrol.routers.common;

public class ExclusionImpl implements Exclusion {
  private static final long serialVersionUID = 1L;

  private final Crosspoint crosspoint;
  private final String comment;

  public ExclusionImpl(Crosspoint crosspoint, String comment) {
    this.crosspoint = crosspoint;
    this.comment = comment;
  }

  public Crosspoint getCrosspoint() {
    return crosspoint;
  }

  public String getComment() {
    return comment;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Exclusion && ((Exclusion) o).getCrosspoint().getSource() == crosspoint.getSource()
        && ((Exclusion) o).getCrosspoint().getDest() == crosspoint.getDest();
  }

  @Override
  public int hashCode() {
    return crosspoint.getSource() * 31 + crosspoint.getDest();
  }
}
