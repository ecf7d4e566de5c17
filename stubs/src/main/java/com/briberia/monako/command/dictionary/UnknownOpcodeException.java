// Stands in for the platform's failure to decode a pcode of an opcode the dictionary lacks.
package com.briberia.monako.command.dictionary;

public class UnknownOpcodeException extends Exception {
  private static final long serialVersionUID = 1L;

  public UnknownOpcodeException(String message) {
    super(message);
  }
}
