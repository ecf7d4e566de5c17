// Stands in for a physical router level (a device): inputs IN.n, outputs OUT.n, the input routed to each output.
package com.briberia.icontrol.routers.system;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.config.EquipmentData;
import com.briberia.icontrol.system.impl.AbstractEquipment;
import com.briberia.icontrol.system.impl.AbstractInput;
import com.briberia.icontrol.system.impl.AbstractOutput;

public class PhysicalRouterLevelEquipment extends AbstractEquipment {
  private final EquipmentData data;
  private final Map<String, Input> inputs = new LinkedHashMap<String, Input>();
  private final Map<String, Output> outputs = new LinkedHashMap<String, Output>();
  private final Map<Output, Input> routed = new LinkedHashMap<Output, Input>();

  public PhysicalRouterLevelEquipment(EquipmentData data) {
    super(data.getUUID());
    this.data = data;
    for (int i = 0; i < data.getIntProperty("inputs", 0); i++) {
      inputs.put("IN." + i, new AbstractInput(this, "IN." + i) {
      });
    }
    for (int i = 0; i < data.getIntProperty("outputs", 0); i++) {
      outputs.put("OUT." + i, new AbstractOutput(this, "OUT." + i) {
      });
    }
    setEnabled(true);
  }

  public String getFriendlyName() {
    return getUUID();
  }

  public EquipmentData getEquipmentData() {
    return data;
  }

  public Input getInput(String id) {
    return inputs.get(id);
  }

  public Input[] getInputs() {
    return inputs.values().toArray(new Input[0]);
  }

  public Output getOutput(String id) {
    return outputs.get(id);
  }

  public Output[] getOutputs() {
    return outputs.values().toArray(new Output[0]);
  }

  public void connect(Input input, Output output) {
    synchronized (routed) {
      routed.put(output, input);
    }
    ((AbstractOutput) output).propagateSourceChangedEvent();
  }

  public Input getInputAtOutput(Output output) {
    synchronized (routed) {
      return routed.get(output);
    }
  }

  public Output[] getOutputsUsingInput(Input input) {
    List<Output> using = new ArrayList<Output>();
    synchronized (routed) {
      for (Map.Entry<Output, Input> e : routed.entrySet()) {
        if (e.getValue() == input) {
          using.add(e.getKey());
        }
      }
    }
    return using.toArray(new Output[0]);
  }

  public Input[] getInputsAssignableToOutput(Output output) {
    return getInputs();
  }

  public Output[] getOutputsAcceptingInput(Input input) {
    return getOutputs();
  }
}
