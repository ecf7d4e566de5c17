// Stands in for the platform's head entity (the DAQ's Head is one); its parent is its card.
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Data;

public interface HeadData extends Data {
  /** The head's signal number, from 1. */
  int getSignalNumber();
}
