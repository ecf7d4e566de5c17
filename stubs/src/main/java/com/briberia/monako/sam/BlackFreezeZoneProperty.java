// Stands in for the platform's black/freeze detection zone settings: the picture limits per video format.
package com.briberia.monako.sam;

import java.awt.Point;

public class BlackFreezeZoneProperty {
  /** The area a detection zone may cover in a video format. */
  public static final class DetectionZone {
    /** Active picture per format (width, height): 1 = 525 lines, 2 = 625, 3 = 720p, 4 = 1080; 0 (auto) and others: the largest. */
    private static final int[][] PICTURES = {{1920, 1080}, {720, 486}, {720, 576}, {1280, 720}, {1920, 1080}};

    private final Point start;
    private final Point stop;

    private DetectionZone(int width, int height) {
      start = new Point(0, 0);
      stop = new Point(width - 1, height - 1);
    }

    public static DetectionZone getZone(int videoFormat) {
      int[] picture = PICTURES[videoFormat > 0 && videoFormat < PICTURES.length ? videoFormat : 0];
      return new DetectionZone(picture[0], picture[1]);
    }

    public Point getStart() {
      return start;
    }

    public Point getStop() {
      return stop;
    }
  }
}
