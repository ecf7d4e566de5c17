// Stands in for the platform's DAQ failure.
package com.briberia.monako.daq.spi;

public class DAQFactoryException extends Exception {
  private static final long serialVersionUID = 1L;

  public DAQFactoryException(String message) {
    super(message);
  }

  public DAQFactoryException(String message, Throwable cause) {
    super(message, cause);
  }
}
