// Stands in for the platform's failure of a live data operation.
package com.briberia.monako.data.exception;

public class DataException extends Exception {
  private static final long serialVersionUID = 1L;

  public DataException(String message) {
    super(message);
  }

  public DataException(String message, Throwable cause) {
    super(message, cause);
  }
}
