// Stands in for the platform's holder of a long text property of a bean.
package com.briberia.monako.data.bean;

import java.io.Serializable;

public class StringHolder implements Serializable {
  private static final long serialVersionUID = 1L;

  private String string;

  public String getString() {
    return string;
  }

  public void setString(String string) {
    this.string = string;
  }
}
