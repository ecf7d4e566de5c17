// Stands in for the platform's named state of a discrete property (such as a GPI direction "input" or "output").
package com.briberia.monako.data;

public class State {
  private final String name;
  private final int key;

  public State(String name, int key) {
    this.name = name;
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public int getKey() {
    return key;
  }

  @Override
  public String toString() {
    return name;
  }
}
