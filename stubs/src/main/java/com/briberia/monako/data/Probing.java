// Stands in for the platform's data that a card's probe reports: its state value.
package com.briberia.monako.data;

public interface Probing extends Data {
  int getStateValue();
}
