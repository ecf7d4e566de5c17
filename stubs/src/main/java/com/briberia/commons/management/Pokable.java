// Stands in for the platform's interface of something that can be woken up.
package com.briberia.commons.management;

public interface Pokable {
  void poke();
}
