// Stands in for the platform's pcode that writes a register of a device of a card; setRegisterId and getRegistryId are one field.
package com.briberia.monako.command.dictionary;

public interface SetDeviceRegister extends SlotPCode {
  short getDeviceId();

  void setDeviceId(short deviceId);

  void setRegisterId(short registerId);

  short getRegistryId();

  int getValue();

  void setValue(int value);
}
