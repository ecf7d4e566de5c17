// Stands in for the platform's failure to run a pcode on the cards.
package com.briberia.monako.command.spi;

public class CommandExecutorException extends Exception {
  private static final long serialVersionUID = 1L;

  public CommandExecutorException(String message) {
    super(message);
  }

  public CommandExecutorException(String message, Throwable cause) {
    super(message, cause);
  }
}
