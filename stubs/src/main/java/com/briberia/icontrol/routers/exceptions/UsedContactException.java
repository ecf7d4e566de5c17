// Stands in for the platform's router library: a contact already in use.
package com.briberia.icontrol.routers.exceptions;

public class UsedContactException extends RouterException {
  private static final long serialVersionUID = 1L;

  public UsedContactException(String message) {
    super(message);
  }
}
