// Stands in for the platform's router library: a level that is disabled.
package com.briberia.icontrol.routers.exceptions;

public class DisabledLevelException extends RouterException {
  private static final long serialVersionUID = 1L;

  public DisabledLevelException(String message) {
    super(message);
  }
}
