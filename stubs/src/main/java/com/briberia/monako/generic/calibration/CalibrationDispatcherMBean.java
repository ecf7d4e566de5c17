// Stands in for the platform's calibration hub: the JMX interface that takes memory calibrations of controls.
package com.briberia.monako.generic.calibration;

public interface CalibrationDispatcherMBean {
  String MBEAN_NAME = "com.briberia.monako.generic.calibration:name=CalibrationDispatcher";

  void dispatchCalibration(String uid, double value, String unit);
}
