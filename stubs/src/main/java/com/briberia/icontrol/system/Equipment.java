// Stands in for the platform's system graph: an equipment (router level, card, wall) with inputs routed to outputs.
package com.briberia.icontrol.system;

import java.util.Calendar;

import com.briberia.icontrol.system.config.EquipmentData;

public interface Equipment {
  String getUUID();

  String getFriendlyName();

  EquipmentData getEquipmentData();

  Input getInput(String id);

  Input[] getInputs();

  Output getOutput(String id);

  Output[] getOutputs();

  void connect(Input input, Output output);

  void connect(Input[] inputs, Output[] outputs);

  void connect(Input[] inputs, Output[] outputs, String commandID);

  /** The input routed to the output, null for none. */
  Input getInputAtOutput(Output output);

  Output[] getOutputsUsingInput(Input input);

  Input[] getInputsAssignableToOutput(Output output);

  Output[] getOutputsAcceptingInput(Input input);

  void lock(Output output, String commandID, Calendar time);

  void lock(Output[] outputs, String commandID, Calendar time);

  void unlock(Output output);

  void unlock(Output[] outputs);
}
