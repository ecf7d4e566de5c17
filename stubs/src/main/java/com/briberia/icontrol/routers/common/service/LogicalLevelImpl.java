// Stands in for the platform's router library: a level of a logical router with its status, labels, aliases and mappings.
package com.briberia.icontrol.routers.common.service;

import java.util.Arrays;

import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.PhysicalPortData;
import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;

public class LogicalLevelImpl implements LogicalLevel {
  private final LogicalLevelData data;
  private final int[] status;
  private final int[] freeSources;
  private final Input[] sources;
  private final Output[] dests;

  /** The data keeps the labels, aliases and settings; the ports are those its mappings name. */
  LogicalLevelImpl(LogicalLevelData data, Input[] sources, Output[] dests) {
    this.data = data;
    this.sources = sources;
    this.dests = dests;
    status = new int[data.getDestLabels().length];
    freeSources = new int[status.length];
    Arrays.fill(status, -1);
    Arrays.fill(freeSources, -1);
  }

  LogicalLevelData getData() {
    return data;
  }

  public int getLevelId() {
    return data.getLevelId();
  }

  public synchronized int getDestStatus(int dest) {
    return status[dest];
  }

  synchronized void setDestStatus(int dest, int source) {
    status[dest] = source;
  }

  public synchronized int[] getStatus() {
    return status.clone();
  }

  public int getNumberOfDestinations() {
    return status.length;
  }

  public int getNumberOfSources() {
    return data.getSourceLabels().length;
  }

  public Input getLSourceMapping(int source) {
    return source >= 0 && source < sources.length ? sources[source] : null;
  }

  public Output getLDestMapping(int dest) {
    return dest >= 0 && dest < dests.length ? dests[dest] : null;
  }

  /** The destination mapped to the output, -1 for none. */
  public int getPDestMapping(Output output) {
    return Arrays.asList(dests).indexOf(output);
  }

  /** The source mapped to the input, -1 for none. */
  public int getPSourceMapping(Input input) {
    return Arrays.asList(sources).indexOf(input);
  }

  synchronized int getFreeSource(int dest) {
    return freeSources[dest];
  }

  synchronized void setFreeSource(int dest, int source) {
    freeSources[dest] = source;
  }

  /** The ports of the mappings in the graph's equipment. */
  static Input[] inputs(PhysicalPortData[] ports, com.briberia.icontrol.system.SystemGraph graph) {
    Input[] found = new Input[ports.length];
    for (int i = 0; i < ports.length && graph != null; i++) {
      com.briberia.icontrol.system.Equipment e = graph.getEquipment(ports[i].getEquipmentUID());
      found[i] = e == null ? null : e.getInput(ports[i].getPortID());
    }
    return found;
  }

  static Output[] outputs(PhysicalPortData[] ports, com.briberia.icontrol.system.SystemGraph graph) {
    Output[] found = new Output[ports.length];
    for (int i = 0; i < ports.length && graph != null; i++) {
      com.briberia.icontrol.system.Equipment e = graph.getEquipment(ports[i].getEquipmentUID());
      found[i] = e == null ? null : e.getOutput(ports[i].getPortID());
    }
    return found;
  }
}
