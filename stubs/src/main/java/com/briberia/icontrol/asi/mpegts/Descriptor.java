// Stands in for the platform's MPEG descriptor: its tag, payload and the name of its type (EN 300 468, ISO 13818-1).
package com.briberia.icontrol.asi.mpegts;

public class Descriptor {
  private static final String[][] NAMES = {{"10", "ISO 639 Language"}, {"72", "Service"}, {"82", "Stream Identifier"},
      {"86", "Teletext"}, {"89", "Subtitling"}, {"106", "AC-3"}};

  private final short tag;
  private final byte[] data;

  public Descriptor(short tag, byte[] data) {
    this.tag = tag;
    this.data = data;
  }

  public short getTag() {
    return tag;
  }

  public byte[] getData() {
    return data;
  }

  /** The name of the descriptor's type, or "Unknown" for a tag not known here. */
  public String getTypeName() {
    for (String[] name : NAMES) {
      if (Short.parseShort(name[0]) == tag) {
        return name[1];
      }
    }
    return "Unknown";
  }
}
