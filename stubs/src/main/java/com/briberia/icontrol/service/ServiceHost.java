// Stands in for the platform's service library: a Jini attribute entry of a service.
package com.briberia.icontrol.service;

import net.jini.entry.AbstractEntry;

public class ServiceHost extends AbstractEntry {
  private static final long serialVersionUID = 1L;

  public java.net.InetAddress host;

  public ServiceHost() {
  }

  public ServiceHost(java.net.InetAddress host) {
    this.host = host;
  }
}
