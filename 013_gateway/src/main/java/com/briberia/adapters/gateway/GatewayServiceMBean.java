package com.briberia.adapters.gateway;

/**
 * The gateway's management interface.
 */
public interface GatewayServiceMBean {

    String MBEAN_NAME = "com.briberia.adapters.gateway:name=GatewayService";

    /**
     * The TCP port the gateway listens on.
     */
    int getPort();

    /**
     * The number of open client connections.
     */
    int getActiveCount();

    boolean isStarted();
}
