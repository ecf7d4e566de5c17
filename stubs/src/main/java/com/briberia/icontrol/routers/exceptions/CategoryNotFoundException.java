// Stands in for the platform's router library: a salvo or group category that the router does not hold.
package com.briberia.icontrol.routers.exceptions;

public class CategoryNotFoundException extends RouterException {
  private static final long serialVersionUID = 1L;

  public CategoryNotFoundException(String message) {
    super(message);
  }
}
