// Stands in for the platform's alarm settings of a GSM plug-in: no setting turns the logging of an alarm off here.
package com.briberia.adapter.gsmplugin.daq;

import java.net.URI;

public class AlarmConfigHandler {
  public boolean isLogEnabled(URI alarmUri) {
    return true;
  }
}
