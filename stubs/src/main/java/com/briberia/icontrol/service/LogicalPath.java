// Stands in for the platform's service library: a Jini attribute entry of a service.
package com.briberia.icontrol.service;

import net.jini.entry.AbstractEntry;

public class LogicalPath extends AbstractEntry {
  private static final long serialVersionUID = 1L;

  public String path;

  public LogicalPath() {
  }

  public LogicalPath(String path) {
    this.path = path;
  }
}
