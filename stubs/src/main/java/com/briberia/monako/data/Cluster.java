// Stands in for the platform's cluster of frames.
package com.briberia.monako.data;

public class Cluster {
  private final Frame[] frames;

  public Cluster(Frame[] frames) {
    this.frames = frames;
  }

  public Frame[] getFrameArray() {
    return frames;
  }
}
