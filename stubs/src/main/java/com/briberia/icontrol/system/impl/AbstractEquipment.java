// Stands in for the platform's system graph: base of an equipment, knowing the graph it is in.
package com.briberia.icontrol.system.impl;

import java.util.Calendar;

import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.SystemGraph;

public abstract class AbstractEquipment implements Equipment {
  private final String uuid;
  private boolean enabled;
  private SystemGraph systemGraph;

  public AbstractEquipment(String uuid) {
    this.uuid = uuid;
  }

  public String getUUID() {
    return uuid;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public SystemGraph getSystemGraph() {
    return systemGraph;
  }

  public void setSystemGraph(SystemGraph systemGraph) {
    this.systemGraph = systemGraph;
  }

  /** Connects each input to the output at the same position. */
  public void connect(Input[] inputs, Output[] outputs) {
    for (int i = 0; i < inputs.length; i++) {
      connect(inputs[i], outputs[i]);
    }
  }

  public void connect(Input[] inputs, Output[] outputs, String commandID) {
    connect(inputs, outputs);
  }

  /** Without outputs unless the subclass has some (an equipment of sources: channels, input cards). */
  public Output getOutput(String id) {
    return null;
  }

  public Output[] getOutputs() {
    return new Output[0];
  }

  public void connect(Input input, Output output) {
    throw new IllegalArgumentException(getFriendlyName() + " has no output");
  }

  public Input getInputAtOutput(Output output) {
    return null;
  }

  public Output[] getOutputsUsingInput(Input input) {
    return new Output[0];
  }

  public Input[] getInputsAssignableToOutput(Output output) {
    return new Input[0];
  }

  public Output[] getOutputsAcceptingInput(Input input) {
    return new Output[0];
  }

  /** The equipment keeps no locks of its own: the logical routers keep them. */
  public void lock(Output output, String commandID, Calendar time) {
  }

  public void lock(Output[] outputs, String commandID, Calendar time) {
  }

  public void unlock(Output output) {
  }

  public void unlock(Output[] outputs) {
  }
}
