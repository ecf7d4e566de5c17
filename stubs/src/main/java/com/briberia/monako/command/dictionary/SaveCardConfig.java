// Stands in for the platform's pcode that makes a card keep its settings (per head).
package com.briberia.monako.command.dictionary;

public interface SaveCardConfig extends SlotPCode {
  byte getHead_no();

  void setHead_no(byte head);
}
