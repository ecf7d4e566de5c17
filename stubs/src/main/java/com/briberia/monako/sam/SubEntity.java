// Stands in for the platform's model of a part of an entity: its id, offset and probed properties.
package com.briberia.monako.sam;

import java.util.List;

public class SubEntity {
  private final String id;
  private final int offset;
  private final List<Property> properties;

  public SubEntity(String id, int offset, List<Property> properties) {
    this.id = id;
    this.offset = offset;
    this.properties = properties;
  }

  public String getId() {
    return id;
  }

  public int getOffset() {
    return offset;
  }

  /** The properties that a probe measures. */
  public List<Property> getAllProbingProperties() {
    return Entity.probing(properties);
  }
}
