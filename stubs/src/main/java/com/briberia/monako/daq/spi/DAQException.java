// Stands in for the platform's DAQ failure.
package com.briberia.monako.daq.spi;

public class DAQException extends Exception {
  private static final long serialVersionUID = 1L;

  public DAQException(String message) {
    super(message);
  }

  public DAQException(String message, Throwable cause) {
    super(message, cause);
  }
}
