// Stands in for the platform's router library: a destination that the level does not have.
package com.briberia.icontrol.routers.exceptions;

public class UnassignedDestException extends RouterException {
  private static final long serialVersionUID = 1L;

  public UnassignedDestException(String message) {
    super(message);
  }
}
