// Stands in for the platform's calibration hub: sets each memory calibration on the DAQ.
package com.briberia.monako.generic.calibration;

import com.briberia.monako.daq.spi.DAQManager;

public class CalibrationDispatcher implements CalibrationDispatcherMBean {
  public void dispatchCalibration(String uid, double value, String unit) {
    try {
      DAQManager.getDAQFactory().getDAQBridge().setControlValue(uid, value, unit);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot set " + uid + ": " + e.getMessage(), e);
    }
  }
}
