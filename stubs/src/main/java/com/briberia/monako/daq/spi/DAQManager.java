// Stands in for the platform's DAQ entry point.
package com.briberia.monako.daq.spi;

public final class DAQManager {
  private static final DAQFactory FACTORY = new DAQFactory();

  private DAQManager() {
  }

  public static DAQFactory getDAQFactory() throws DAQFactoryException {
    return FACTORY;
  }
}
