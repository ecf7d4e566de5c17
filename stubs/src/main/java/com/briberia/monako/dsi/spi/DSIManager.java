// Stands in for the platform's data service entry point.
package com.briberia.monako.dsi.spi;

public final class DSIManager {
  private static final DSIFactory FACTORY = new DSIFactory();

  private DSIManager() {
  }

  public static DSIFactory getDSIFactory() {
    return FACTORY;
  }
}
