// Stands in for the platform's DAO layer: no bean under the given key.
package com.briberia.monako.dao;

public class NotFoundException extends Exception {
  private static final long serialVersionUID = 1L;

  public NotFoundException(String message) {
    super(message);
  }
}
