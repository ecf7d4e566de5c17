// Stands in for the platform's failure to write a data.
package com.briberia.monako.data.exception;

public class UnwriteableException extends DataException {
  private static final long serialVersionUID = 1L;

  public UnwriteableException(String message, Throwable cause) {
    super(message, cause);
  }
}
