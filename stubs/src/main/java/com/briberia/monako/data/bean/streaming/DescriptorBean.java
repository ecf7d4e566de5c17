// Stands in for the platform's MPEG descriptor as stored: its tag and payload.
package com.briberia.monako.data.bean.streaming;

import java.io.Serializable;

public class DescriptorBean implements Serializable {
  private static final long serialVersionUID = 1L;

  private final short tag;
  private final byte[] data;

  public DescriptorBean(short tag, byte[] data) {
    this.tag = tag;
    this.data = data;
  }

  public short getTag() {
    return tag;
  }

  public int getLength() {
    return data.length;
  }

  public byte[] getData() {
    return data;
  }
}
