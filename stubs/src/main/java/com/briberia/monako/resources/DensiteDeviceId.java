// Stands in for the platform's Densite device types, by the id that a device reports in its DEV_ID.
package com.briberia.monako.resources;

public enum DensiteDeviceId {
  GENERIC_DEV_ID(0), CPU_ETH2(0x1C);

  private final int id;

  DensiteDeviceId(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /** The type of the id; GENERIC_DEV_ID for any id without a type of its own. */
  public static DensiteDeviceId valueOf(int id) {
    for (DensiteDeviceId type : values()) {
      if (type.id == id) {
        return type;
      }
    }
    return GENERIC_DEV_ID;
  }
}
