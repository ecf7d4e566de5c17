// Stands in for the platform's pcode addressed to the card in one slot (by hard slot id).
package com.briberia.monako.command.dictionary;

import com.briberia.monako.command.PCode;

public interface SlotPCode extends PCode {
  byte getDestinationSlotId();

  void setDestinationSlotId(byte hardSlotId);
}
