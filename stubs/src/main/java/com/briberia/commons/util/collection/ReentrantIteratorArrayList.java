// Stands in for the platform's list that may be changed while it is iterated: each iterator walks a copy.
package com.briberia.commons.util.collection;

import java.util.ArrayList;
import java.util.Iterator;

public class ReentrantIteratorArrayList<E> extends ArrayList<E> {
  private static final long serialVersionUID = 1L;

  /** The lock of the list's changes; an iteration that holds it sees no change from other threads. */
  public Object getIteratorLock() {
    return this;
  }

  /** Walks a copy of the list as it is now, so the list may be changed in the loop. */
  @Override
  public synchronized Iterator<E> iterator() {
    return new ArrayList<E>(this).iterator();
  }

  @Override
  public synchronized boolean add(E element) {
    return super.add(element);
  }

  @Override
  public synchronized boolean remove(Object element) {
    return super.remove(element);
  }

  @Override
  public synchronized E get(int index) {
    return super.get(index);
  }

  @Override
  public synchronized int size() {
    return super.size();
  }

  @Override
  public synchronized Object[] toArray() {
    return super.toArray();
  }
}
