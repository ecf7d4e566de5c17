// Stands in for the platform's port (an input or output connector) of a card's head.
package com.briberia.monako.data;

public interface Port extends Data {
  int getHardSlotId();
}
