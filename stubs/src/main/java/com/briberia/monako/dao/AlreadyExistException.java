// Stands in for the platform's DAO layer: a bean with that UUID is already stored.
package com.briberia.monako.dao;

public class AlreadyExistException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AlreadyExistException(String message) {
    super(message);
  }
}
