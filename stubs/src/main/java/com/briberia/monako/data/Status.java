// Stands in for the platform's live data that carries a status level.
package com.briberia.monako.data;

public interface Status extends Data {
  /** The value of the level. */
  int getStateValue();

  /** The name shown for the status: its id. */
  default String getFriendlyName() {
    return getId();
  }

  /** Whether the status carries a text (see TextStatus). */
  default boolean isTextual() {
    return this instanceof TextStatus;
  }

  /** When the level was reported, in milliseconds. */
  long getTimestamp();
}
