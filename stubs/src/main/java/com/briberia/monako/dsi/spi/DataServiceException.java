// Stands in for the platform's data service failure.
package com.briberia.monako.dsi.spi;

public class DataServiceException extends Exception {
  private static final long serialVersionUID = 1L;

  public DataServiceException(String message) {
    super(message);
  }

  public DataServiceException(Throwable cause) {
    super(cause);
  }

  public DataServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
