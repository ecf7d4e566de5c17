// Stands in for the platform's pcode that turns the probes of an entity of a card on or off.
package com.briberia.monako.command.dictionary;

public interface ActivateProbing extends SlotPCode {
  void setEntityName(String name);

  void setProbeName(String name);

  void setEntityOffset(int offset);

  void setInputId(short input);

  void setPropertyStateList(boolean[] states);
}
