// Stands in for the platform's listener of live device values.
package com.briberia.monako.data;

public interface DataListener {
  /** A new value of the data; context is what the source gave with it. */
  void handle(Data data, Object context);

  /** The data is no longer reported. */
  void handleDataLoss(Data data);
}
