// Stands in for the platform's router library: a destination that is locked.
package com.briberia.icontrol.routers.exceptions;

public class LockException extends RouterException {
  private static final long serialVersionUID = 1L;

  public LockException(String message) {
    super(message);
  }
}
