// Stands in for the platform's command processor: the path of pcodes to the frame's cards.
package com.briberia.monako.command.spi;

import java.nio.ByteBuffer;

import com.briberia.monako.command.PCode;
import com.briberia.monako.command.PCodeScript;

public interface CommandProcessor {
  void execute(PCode pcode) throws CommandExecutorException;

  /** Runs the pcodes encoded in the buffer, in order. */
  void execute(ByteBuffer pcodes) throws CommandExecutorException;

  void execute(PCodeScript script) throws CommandExecutorException;

  void close();
}
