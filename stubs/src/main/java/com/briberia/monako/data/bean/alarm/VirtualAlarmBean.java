// Stands in for the platform's bean of a virtual alarm (an alarm made from others), known by its UUID and friendly name.
package com.briberia.monako.data.bean.alarm;

import com.briberia.monako.data.bean.Bean;

public class VirtualAlarmBean extends Bean {
  private static final long serialVersionUID = 1L;
}
