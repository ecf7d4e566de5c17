// Stands in for the platform's DAO layer: a bean breaks a constraint of its table.
package com.briberia.monako.dao.constraints;

public class DataConstraintException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DataConstraintException(String message) {
    super(message);
  }
}
