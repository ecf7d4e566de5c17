// Stands in for the platform's GSM server factory: sets the RMI codebase of the services from a setting, once.
package com.briberia.adapter.gsmservice;

public final class GSMServerFactory {
  /** The codebase URL the Jini services hand to their clients. */
  public static final String CODEBASE_PROPERTY = "com.briberia.adapter.gsmservice.codebase";
  private static final GSMServerFactory INSTANCE = new GSMServerFactory();
  private boolean initialized;

  private GSMServerFactory() {
  }

  public static GSMServerFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void initializeCodebaseAndDiscovery() {
    if (initialized) {
      return;
    }
    String codebase = System.getProperty(CODEBASE_PROPERTY);
    if (codebase != null && System.getProperty("java.rmi.server.codebase") == null) {
      System.setProperty("java.rmi.server.codebase", codebase);
    }
    initialized = true;
  }
}
