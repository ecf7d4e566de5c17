// Stands in for the platform's pcode that sets a LED of a card.
package com.briberia.monako.command.dictionary;

public interface EnableLED extends SlotPCode {
  void setLED_Id(byte led);

  void setBlink_count(byte count);

  void setBlink_speed(byte speed);

  void setColor(byte color);
}
