// Stands in for the platform's base of live data: a URI, an id, a class and a parent.
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataCategories;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Slot;

public abstract class AbstractData implements Data, java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private URINode uri;
  private String id;
  private DataClassEnum dataClass;
  private Data parent;
  private boolean disabled;
  private transient java.util.List<DataListener> listeners;
  private transient boolean changed;

  protected AbstractData() {
  }

  protected AbstractData(URINode uri, String id, DataClassEnum dataClass, Data parent) {
    this.uri = uri;
    this.id = id;
    this.dataClass = dataClass;
    this.parent = parent;
  }

  /** A data of the category; its name is its id here. */
  protected AbstractData(URINode uri, DataClassEnum dataClass, DataCategories category, String id, String name,
      Data parent) {
    this(uri, id, dataClass, parent);
  }

  public URINode getURI() {
    return uri;
  }

  protected void setURI(URINode uri) {
    this.uri = uri;
  }

  public String getId() {
    return id;
  }

  public DataClassEnum getDataClassEnum() {
    return dataClass;
  }

  public Data getParent() {
    return parent;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void disable() {
    disabled = true;
  }

  public void enable() {
    disabled = false;
  }

  public boolean isProbingData() {
    return false;
  }

  public boolean isEntity() {
    return false;
  }

  public boolean isEntityProperty() {
    return false;
  }

  public boolean isProbingProperty() {
    return false;
  }

  /** The hard slot id of the slot this data is under, or -1 when it is under none. */
  protected int getHardSlotIdAbove() {
    for (Data data = this; data != null; data = data.getParent()) {
      if (data instanceof Slot) {
        return ((Slot) data).getHardSlotId();
      }
    }
    return -1;
  }

  /** Adds a listener, told by notifyListeners() after a change. */
  public synchronized void addListener(DataListener listener) {
    if (listeners == null) {
      listeners = new java.util.concurrent.CopyOnWriteArrayList<DataListener>();
    }
    listeners.add(listener);
  }

  public synchronized void removeListener(DataListener listener) {
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  /** Marks the data changed; the next notifyListeners() tells the listeners. */
  public void setChanged() {
    changed = true;
  }

  /** Tells each listener once, if the data changed since the last call. */
  public void notifyListeners() {
    java.util.List<DataListener> told;
    synchronized (this) {
      if (!changed || listeners == null) {
        return;
      }
      changed = false;
      told = listeners;
    }
    for (DataListener listener : told) {
      listener.handle(this, null);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + uri;
  }
}
