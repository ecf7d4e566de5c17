// Stands in for the platform's service library: a Jini attribute entry of a service.
package com.briberia.icontrol.service;

import net.jini.entry.AbstractEntry;

public class PhysicalGroup extends AbstractEntry {
  private static final long serialVersionUID = 1L;

  public String rack;
  public String frame;
  public String slot;

  public PhysicalGroup() {
  }

  public PhysicalGroup(String rack, String frame, String slot) {
    this.rack = rack;
    this.frame = frame;
    this.slot = slot;
  }
}
