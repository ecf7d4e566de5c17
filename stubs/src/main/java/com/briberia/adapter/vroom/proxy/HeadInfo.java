// Stands in for the display server's facts about a head: its area in pixels.
package com.briberia.adapter.vroom.proxy;

import java.awt.Rectangle;
import java.io.Serializable;

public class HeadInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Rectangle bounds;

  public HeadInfo(Rectangle bounds) {
    this.bounds = bounds;
  }

  public Rectangle getBounds() {
    return bounds;
  }

  @Override
  public String toString() {
    return "HeadInfo " + bounds.width + "x" + bounds.height;
  }
}
