// Stands in for the platform's frame: its slots, by hard slot id.
package com.briberia.monako.data;

public class Frame {
  private final String name;
  private final Slot[] slots;

  public Frame(String name, Slot[] slots) {
    this.name = name;
    this.slots = slots;
  }

  public String getName() {
    return name;
  }

  public Slot[] getSlotArray() {
    return slots;
  }

  /** The slot with the hard slot id, or null. */
  public Slot getSlot(Integer hardSlotId) {
    for (Slot slot : slots) {
      if (hardSlotId != null && slot.getHardSlotId().equals(hardSlotId)) {
        return slot;
      }
    }
    return null;
  }
}
