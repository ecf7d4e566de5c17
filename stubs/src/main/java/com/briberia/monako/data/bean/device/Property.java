// Stands in for the platform's device property: a value under the model id of its setting.
package com.briberia.monako.data.bean.device;

import java.io.Serializable;

public class Property implements Serializable {
  private static final long serialVersionUID = 1L;

  private String modelId;
  private String value;

  public Property() {
  }

  public Property(String modelId, String value) {
    this.modelId = modelId;
    this.value = value;
  }

  public String getModelId() {
    return modelId;
  }

  public String getValue() {
    return value;
  }
}
