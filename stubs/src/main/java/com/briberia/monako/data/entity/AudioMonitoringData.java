// Stands in for the platform's audio-monitoring data: the audio outputs that monitor one input.
package com.briberia.monako.data.entity;

import java.util.Set;

import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;

public interface AudioMonitoringData extends Data {
  /** The live set of the output URIs. */
  Set<String> getAssociatedOutputs();

  String getInputSourceUri();

  void addListener(DataListener listener);

  void removeListener(DataListener listener);

  void setChanged();

  void notifyListeners();
}
