// Stands in for the platform's store: tells its observers of wholesale changes, as a map of events ("UPDATE_ALL": all reloaded).
package com.briberia.store;

import java.util.Map;
import java.util.Observable;

@SuppressWarnings("deprecation")
public class Store extends Observable {
  /** Tells every observer of the events. */
  public void post(Map<String, Object> events) {
    setChanged();
    notifyObservers(events);
  }
}
