// Stands in for the platform's catalog entry: a device model, its id and name.
package com.briberia.monako.sam.catalog;

import java.io.Serializable;

public class Entry implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String name;

  public Entry(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
