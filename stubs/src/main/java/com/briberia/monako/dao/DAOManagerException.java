// Stands in for the platform's DAO layer: an unchecked failure of the database.
package com.briberia.monako.dao;

public class DAOManagerException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DAOManagerException(String message) {
    super(message);
  }

  public DAOManagerException(String message, Throwable cause) {
    super(message, cause);
  }
}
