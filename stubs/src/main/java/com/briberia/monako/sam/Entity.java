// Stands in for the platform's model of an entity of a card: its offset among the card's probes, whether its meaning follows what the card is given (dynamic), its properties and parts.
package com.briberia.monako.sam;

import java.util.ArrayList;
import java.util.List;

public class Entity {
  private final int offset;
  private final boolean dynamic;
  private final List<Property> properties;
  private final List<SubEntity> subEntities;

  public Entity(int offset, boolean dynamic, List<Property> properties, List<SubEntity> subEntities) {
    this.offset = offset;
    this.dynamic = dynamic;
    this.properties = properties;
    this.subEntities = subEntities;
  }

  public int getOffset() {
    return offset;
  }

  public boolean isDynamic() {
    return dynamic;
  }

  /** The properties that a probe measures. */
  public List<Property> getAllProbingProperties() {
    return probing(properties);
  }

  /** The parts, a list that the caller may sort. */
  public List<SubEntity> getSubEntities() {
    return subEntities;
  }

  static List<Property> probing(List<Property> properties) {
    List<Property> probing = new ArrayList<Property>();
    for (Property property : properties) {
      if (property instanceof ProbingProperty) {
        probing.add(property);
      }
    }
    return probing;
  }
}
