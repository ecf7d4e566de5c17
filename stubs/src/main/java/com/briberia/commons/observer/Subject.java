// Stands in for the platform's subject: keeps its observers and tells them of each change.
package com.briberia.commons.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Subject {
  private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

  public void attach(Observer observer) {
    if (!observers.contains(observer)) {
      observers.add(observer);
    }
  }

  public void detach(Observer observer) {
    observers.remove(observer);
  }

  /** Tells every attached observer. */
  public void notifyObservers() {
    for (Observer observer : observers) {
      observer.update(this);
    }
  }
}
