// Stands in for the platform's live data that carries a status level.
package com.briberia.monako.data;

public interface Status extends Data {
  /** The value of the level (see {@link StatusState#getValue()}). */
  int getStateValue();

  StatusState getStatusState();
}
