// Stands in for the platform's coordinates: a point or a size in room units.
package com.briberia.commons.generic;

import java.io.Serializable;

public class RealCoordinates implements Serializable {
  private static final long serialVersionUID = 1L;

  private int x;
  private int y;

  public RealCoordinates() {
  }

  public RealCoordinates(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getY() {
    return y;
  }

  public void setY(int y) {
    this.y = y;
  }

  /** Moves by the offsets. */
  public void update(short dx, short dy) {
    x += dx;
    y += dy;
  }

  /** This point less the other. */
  public RealCoordinates substract(RealCoordinates other) {
    return new RealCoordinates(x - other.x, y - other.y);
  }

  /** Whether this offset lies in a box of the dimension from the origin. */
  public boolean isInside(RealCoordinates dimension) {
    return x >= 0 && y >= 0 && x < dimension.x && y < dimension.y;
  }

  @Override
  public String toString() {
    return x + "," + y;
  }
}
