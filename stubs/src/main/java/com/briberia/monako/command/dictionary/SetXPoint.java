// Stands in for the platform's pcode that sets a crosspoint of a router card (input -1/-1: none).
package com.briberia.monako.command.dictionary;

public interface SetXPoint extends SlotPCode {
  byte getOutput_ID();

  void setOutput_ID(byte output);

  byte getInput_device_ID();

  void setInput_device_ID(byte device);

  byte getInput_ID();

  void setInput_ID(byte input);
}
