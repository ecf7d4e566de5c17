// Stands in for the platform's pcode that lights a front LED of a card.
package com.briberia.monako.command.dictionary;

import com.briberia.monako.command.PCode;

public interface EnableLED extends PCode {
  void setDestinationSlotId(byte slot);

  void setLED_Id(byte id);

  void setBlink_count(byte count);

  void setBlink_speed(byte speed);

  void setColor(byte color);
}
