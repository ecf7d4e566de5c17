// Stands in for the platform's system graph: a cable from an output of one equipment to an input of another.
package com.briberia.icontrol.system.config;

import java.io.Serializable;

public class LinkData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String fromEquipment;
  private final String output;
  private final String toEquipment;
  private final String input;

  public LinkData(String fromEquipment, String output, String toEquipment, String input) {
    this.fromEquipment = fromEquipment;
    this.output = output;
    this.toEquipment = toEquipment;
    this.input = input;
  }

  public String getFromEquipment() {
    return fromEquipment;
  }

  public String getOutput() {
    return output;
  }

  public String getToEquipment() {
    return toEquipment;
  }

  public String getInput() {
    return input;
  }
}
