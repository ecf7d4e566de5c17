// Stands in for the display server's message to a head: a request that the head's display carries out.
package com.briberia.adapter.vroom.message;

import java.io.Serializable;

public class Message implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String description;

  public Message(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return description;
  }
}
