// Stands in for the platform's slot data (the DAQ's Slot is one): its logical id, whether a card is in the slot, and which.
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;

public interface SlotData extends Data {
  int getLogicalId();

  boolean isCardPresent();

  Card getCard();
}
