// Stands in for the platform's DAQ factory.
package com.briberia.monako.daq.spi;

import com.briberia.monako.daq.spi.local.LocalDAQBridge;

public class DAQFactory {
  private final LocalDAQBridge bridge = new LocalDAQBridge();

  public DAQBridge getDAQBridge() throws DAQFactoryException {
    return bridge;
  }
}
