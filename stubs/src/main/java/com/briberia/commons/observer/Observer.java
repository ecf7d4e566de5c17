// Stands in for the platform's observer of a subject.
package com.briberia.commons.observer;

public interface Observer {
  /** The subject changed; it may be null when the caller has none to give. */
  void update(Subject subject);
}
