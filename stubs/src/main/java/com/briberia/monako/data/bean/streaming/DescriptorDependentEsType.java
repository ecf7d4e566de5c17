// Stands in for the platform's elementary stream types that a descriptor tells (a private stream with a subtitling descriptor is DVB subtitling).
package com.briberia.monako.data.bean.streaming;

public enum DescriptorDependentEsType {
  DVB_SUBTITLING((short) 0x59);

  private final short tag;

  DescriptorDependentEsType(short tag) {
    this.tag = tag;
  }

  /** The type that the descriptor of the tag tells, or null. */
  public static DescriptorDependentEsType valueOf(short tag) {
    for (DescriptorDependentEsType type : values()) {
      if (type.tag == tag) {
        return type;
      }
    }
    return null;
  }
}
