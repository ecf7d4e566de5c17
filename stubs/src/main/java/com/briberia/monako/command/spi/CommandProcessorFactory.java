// Stands in for the platform's command processor entry point.
package com.briberia.monako.command.spi;

public final class CommandProcessorFactory {
  private static final CommandProcessor PROCESSOR = new CommandProcessor();

  private CommandProcessorFactory() {
  }

  public static CommandProcessor getCommandProcessor() {
    return PROCESSOR;
  }
}
