// Stands in for the platform's pcode that sets the picture of a head (opcode class 20, id 9).
package com.briberia.monako.command.dictionary;

public interface SetHeadBrightnessContrastGamma extends SlotPCode {
  byte getHeadNo();

  short getGreenBrightness();

  short getGreenContrast();
}
