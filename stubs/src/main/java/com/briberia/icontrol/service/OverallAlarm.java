// Stands in for the platform's service library: a Jini attribute entry of a service.
package com.briberia.icontrol.service;

import net.jini.entry.AbstractEntry;

public class OverallAlarm extends AbstractEntry {
  private static final long serialVersionUID = 1L;

  public java.net.URI alarmUri;

  public OverallAlarm() {
  }

  public OverallAlarm(java.net.URI alarmUri) {
    this.alarmUri = alarmUri;
  }
}
