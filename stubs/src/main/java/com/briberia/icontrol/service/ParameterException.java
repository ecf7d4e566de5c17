// Stands in for the platform's service library: a parameter out of range.
package com.briberia.icontrol.service;

public class ParameterException extends Exception {
  private static final long serialVersionUID = 1L;

  public ParameterException(String message) {
    super(message);
  }
}
