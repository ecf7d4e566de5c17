// Stands in for the platform's slot data: whether a card is in the slot, and which.
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;

public interface SlotData extends Data {
  boolean isCardPresent();

  Card getCard();
}
