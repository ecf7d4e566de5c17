// Stands in for the platform's router library: a crosspoint that an exclusion forbids.
package com.briberia.icontrol.routers.exceptions;

public class ExclusionException extends RouterException {
  private static final long serialVersionUID = 1L;

  public ExclusionException(String message) {
    super(message);
  }
}
