// Stands in for the platform's access to the command processor of this frame.
package com.briberia.monako.command.spi;

import com.briberia.monako.command.spi.local.LocalCommandProcessor;

public final class CommandProcessorFactory {
  private static final LocalCommandProcessor PROCESSOR = new LocalCommandProcessor();

  private CommandProcessorFactory() {
  }

  public static CommandProcessor getCommandProcessor() {
    return PROCESSOR;
  }
}
