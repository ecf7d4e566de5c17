// Stands in for the platform's failure to decode a malformed pcode.
package com.briberia.monako.command.spi;

public class ParsingErrorException extends Exception {
  private static final long serialVersionUID = 1L;

  public ParsingErrorException(String message) {
    super(message);
  }
}
