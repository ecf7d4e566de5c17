// Stands in for the platform's failure to make a pcode of a class that is not in the dictionary.
package com.briberia.monako.command.spi;

public class InvalidCommandClassInterface extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public InvalidCommandClassInterface(String message) {
    super(message);
  }
}
