// Stands in for the platform's model of a property of an entity: its id.
package com.briberia.monako.sam;

public class Property {
  private final String id;

  public Property(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
