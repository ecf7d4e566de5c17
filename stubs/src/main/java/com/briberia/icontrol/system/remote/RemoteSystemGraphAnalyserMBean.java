// Stands in for the platform's system graph analyser, reached over JMX.
package com.briberia.icontrol.system.remote;

public interface RemoteSystemGraphAnalyserMBean {
  /** The ports cabled to the port: the outputs feeding an input, the inputs fed by an output. */
  PhysicalPort[] getConnectedPorts(PhysicalPort port);

  /** The logical router destination (for an output) or source (for an input) mapped to the port, or null. */
  LogicalPort getLogicalPort(PhysicalPort port);
}
