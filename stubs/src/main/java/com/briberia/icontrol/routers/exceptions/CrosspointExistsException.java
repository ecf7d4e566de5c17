// Stands in for the platform's router library: an exclusion already set on that crosspoint.
package com.briberia.icontrol.routers.exceptions;

public class CrosspointExistsException extends RouterException {
  private static final long serialVersionUID = 1L;

  public CrosspointExistsException(String message) {
    super(message);
  }
}
