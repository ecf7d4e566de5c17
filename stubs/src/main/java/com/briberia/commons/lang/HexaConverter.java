// Stands in for the platform's hexadecimal text of bytes and numbers.
package com.briberia.commons.lang;

public final class HexaConverter {
  private HexaConverter() {
  }

  /** "01 ff 20" for the bytes; "null" for null. */
  public static String arrayToHexString(byte[] bytes) {
    if (bytes == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(String.format("%02x", b & 0xFF));
    }
    return sb.toString();
  }

  /** "0x" and the value as an unsigned hexadecimal number. */
  public static String toUnsignedHexaString(int value) {
    return "0x" + Integer.toHexString(value);
  }
}
