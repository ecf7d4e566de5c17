// Stands in for the platform's access to the store.
package com.briberia.store;

public final class StoreFactory {
  private static final Store STORE = new Store();

  private StoreFactory() {
  }

  public static Store getStoreInstance() {
    return STORE;
  }
}
