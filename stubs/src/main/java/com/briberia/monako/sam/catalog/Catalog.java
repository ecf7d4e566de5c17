// Stands in for the platform's catalog of device models, by id.
package com.briberia.monako.sam.catalog;

import java.util.Map;

public class Catalog {
  private final Map<String, Entry> entries;

  public Catalog(Map<String, Entry> entries) {
    this.entries = entries;
  }

  /** The entry of the model id, or null. */
  public Entry getEntry(String id) {
    return entries.get(id);
  }
}
