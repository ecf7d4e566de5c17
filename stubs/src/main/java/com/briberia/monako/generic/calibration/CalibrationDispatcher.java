// Stands in for the platform's calibration hub: sets each memory calibration on the DAQ and keeps the last per control.
package com.briberia.monako.generic.calibration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.briberia.monako.daq.spi.DAQManager;

public class CalibrationDispatcher implements CalibrationDispatcherMBean {
  private final Map<String, Double> values = new ConcurrentHashMap<String, Double>();

  public void dispatchCalibration(String uid, double value, String unit) {
    try {
      DAQManager.getDAQFactory().getDAQBridge().setControlValue(uid, value, unit);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot set " + uid + ": " + e.getMessage(), e);
    }
    values.put(uid, value);
  }

  /** The last value dispatched for the control, or null. */
  public Double getValue(String uid) {
    return values.get(uid);
  }
}
