// Stands in for the platform's discrete property: its current named state.
package com.briberia.monako.data.entity;

import com.briberia.monako.data.State;
import com.briberia.monako.data.exception.DataException;

public class StatePropertyData {
  private final State current;

  public StatePropertyData(State current) {
    this.current = current;
  }

  public State getCurrentState() throws DataException {
    if (current == null) {
      throw new DataException("No current state");
    }
    return current;
  }
}
