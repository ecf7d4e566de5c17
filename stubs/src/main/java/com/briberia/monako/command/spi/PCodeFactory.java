// Stands in for the platform's pcode factory: a new pcode of a dictionary interface.
package com.briberia.monako.command.spi;

import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.OpcodeEnum;

public final class PCodeFactory {
  private static final PCodeFactory INSTANCE = new PCodeFactory();

  private PCodeFactory() {
  }

  public static PCodeFactory getInstance() {
    return INSTANCE;
  }

  /** A pcode of the interface (e.g. SetXPoint.class), every field 0 or empty. */
  public PCode newPCode(Class<?> pcodeInterface) {
    OpcodeEnum op = OpcodeEnum.forInterface(pcodeInterface);
    if (op == null) {
      throw new InvalidCommandClassInterface("Not a pcode of the dictionary: " + pcodeInterface);
    }
    return op.newPCode();
  }
}
