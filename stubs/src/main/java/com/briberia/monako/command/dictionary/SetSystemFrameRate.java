// Stands in for the platform's pcode that sets the frame rate of a card (1 = 50 Hz, 0 = 59.94 Hz).
package com.briberia.monako.command.dictionary;

public interface SetSystemFrameRate extends SlotPCode {
  byte getRate();

  void setRate(byte rate);
}
