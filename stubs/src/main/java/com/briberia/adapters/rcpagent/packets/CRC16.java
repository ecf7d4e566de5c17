// Stands in for the JDK's former internal CRC16 (gone since JDK 9): CRC-CCITT, polynomial 0x1021, initial value 0.
package com.briberia.adapters.rcpagent.packets;

public class CRC16 {

  /** The CRC so far. */
  public int value;

  /** Shifts the byte in, most significant bit first. */
  public void update(byte b) {
    for (int bit = 7; bit >= 0; bit--) {
      boolean carry = (value & 0x8000) != 0;
      value = (value << 1) + ((b >> bit) & 1);
      if (carry) {
        value ^= 0x1021;
      }
    }
    value &= 0xFFFF;
  }
}
