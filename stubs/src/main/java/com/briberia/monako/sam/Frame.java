// Stands in for the platform's model of a frame: its name.
package com.briberia.monako.sam;

public class Frame {
  private final String name;

  public Frame(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
