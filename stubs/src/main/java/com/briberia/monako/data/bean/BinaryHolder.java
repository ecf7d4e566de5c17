// Stands in for the platform's holder of a binary property of a bean.
package com.briberia.monako.data.bean;

import java.io.Serializable;

public class BinaryHolder implements Serializable {
  private static final long serialVersionUID = 1L;

  private byte[] bytes;

  public byte[] getBinaryData() {
    return bytes;
  }

  public void setBinaryData(byte[] bytes) {
    this.bytes = bytes;
  }
}
