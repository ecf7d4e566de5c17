// Stands in for the platform's router library: a source that the level does not have.
package com.briberia.icontrol.routers.exceptions;

public class UnassignedSourceException extends RouterException {
  private static final long serialVersionUID = 1L;

  public UnassignedSourceException(String message) {
    super(message);
  }
}
