// Stands in for the platform's bean of the monitor wall's routes: per output, the channel routed to it.
package com.briberia.monako.data.bean.router;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.briberia.monako.data.bean.Bean;

/** Stored as output.N.id / output.N.input / output.N.destination attributes. */
public class MonitorWallRouterStatusTableBean extends Bean {
  private static final long serialVersionUID = 1L;

  private final List<OutputStatus> outputs = new ArrayList<OutputStatus>();

  public MonitorWallRouterStatusTableBean() {
    setUUID("MonitorWallRouterStatusTableBean");
  }

  public static class OutputStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String outputID;
    private String inputID;
    private int monitorWallDestinationID = -1;

    public OutputStatus(String outputID) {
      this.outputID = outputID;
    }

    public String getOutputID() {
      return outputID;
    }

    public String getInputID() {
      return inputID;
    }

    public void setInputID(String inputID) {
      this.inputID = inputID;
    }

    public int getMonitorWallDestinationID() {
      return monitorWallDestinationID;
    }

    public void setMonitorWallDestinationID(int id) {
      monitorWallDestinationID = id;
    }
  }

  /** The status of the output, null when none. */
  public synchronized OutputStatus getOutputStatus(String outputID) {
    for (OutputStatus status : outputs) {
      if (status.getOutputID().equals(outputID)) {
        return status;
      }
    }
    return null;
  }

  public synchronized void addOutputStatus(OutputStatus status) {
    outputs.add(status);
  }

  @Override
  protected synchronized void writeAttributes(Map<String, String> attributes) {
    super.writeAttributes(attributes);
    for (int i = 0; i < outputs.size(); i++) {
      attributes.put("output." + i + ".id", outputs.get(i).getOutputID());
      attributes.put("output." + i + ".input", outputs.get(i).getInputID());
      attributes.put("output." + i + ".destination", String.valueOf(outputs.get(i).getMonitorWallDestinationID()));
    }
  }

  @Override
  protected synchronized void readAttributes(Map<String, String> attributes) {
    super.readAttributes(attributes);
    outputs.clear();
    for (int i = 0; attributes.containsKey("output." + i + ".id"); i++) {
      OutputStatus status = new OutputStatus(attributes.get("output." + i + ".id"));
      status.setInputID(attributes.get("output." + i + ".input"));
      status.setMonitorWallDestinationID(Integer.parseInt(attributes.get("output." + i + ".destination")));
      outputs.add(status);
    }
  }
}
