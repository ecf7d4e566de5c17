// Stands in for the platform's failure to execute a pcode.
package com.briberia.monako.command.spi;

public class CommandExecutorException extends Exception {
  private static final long serialVersionUID = 1L;

  public CommandExecutorException(String message) {
    super(message);
  }
}
