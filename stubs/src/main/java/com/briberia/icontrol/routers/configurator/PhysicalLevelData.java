// Stands in for the platform's router library: the configuration of a level of a physical router.
package com.briberia.icontrol.routers.configurator;

import java.io.Serializable;

public class PhysicalLevelData implements Serializable {
  private static final long serialVersionUID = 1L;

  private int levelId;
  private final int inputs;
  private final int outputs;

  public PhysicalLevelData(int levelId, int inputs, int outputs) {
    this.levelId = levelId;
    this.inputs = inputs;
    this.outputs = outputs;
  }

  public int getLevelId() {
    return levelId;
  }

  public void setLevelId(int levelId) {
    this.levelId = levelId;
  }

  public int getInputs() {
    return inputs;
  }

  public int getOutputs() {
    return outputs;
  }
}
