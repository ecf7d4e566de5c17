// Stands in for the platform's service library: a Jini attribute entry of a service.
package com.briberia.icontrol.service;

import net.jini.entry.AbstractEntry;

public class LogicalGroup extends AbstractEntry {
  private static final long serialVersionUID = 1L;

  public String group;
  public String function;

  public LogicalGroup() {
  }

  public LogicalGroup(String group, String function) {
    this.group = group;
    this.function = function;
  }
}
