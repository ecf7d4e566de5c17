// Stands in for the platform's reader of an MPEG payload, bit by bit, most significant first.
package com.briberia.icontrol.asi.mpegts;

public class BitStreamReader {
  private final byte[] data;
  private int bit;

  public BitStreamReader(byte[] data) {
    this.data = data;
  }

  /** The next count bits (at most 32) as a number; past the end is an IndexOutOfBoundsException. */
  public int readBits(int count) {
    int value = 0;
    for (int i = 0; i < count; i++, bit++) {
      value = (value << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
    }
    return value;
  }

  /** The next count bytes. */
  public byte[] readBytes(int count) {
    byte[] bytes = new byte[count];
    for (int i = 0; i < count; i++) {
      bytes[i] = (byte) readBits(8);
    }
    return bytes;
  }
}
