// Stands in for the platform's DAO layer: an unchecked failure of the database.
package com.briberia.monako.dao;

public class DAOException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DAOException(String message) {
    super(message);
  }

  public DAOException(String message, Throwable cause) {
    super(message, cause);
  }
}
