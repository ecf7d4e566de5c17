package com.briberia.adapters.agent.router;

import java.util.List;

/**
 * The routers of this router manager, reached over JMX. Each router added or removed is told as a
 * RouterManagerNotification.
 */
public interface RemoteRouterManagerMBean {

    String MBEAN_NAME = "com.briberia.adapters.agent.router:name=RemoteRouterManager";

    /**
     * @return the names of the routers whose RouterServiceJMX is running
     */
    List<String> getRouterNames();

    /**
     * @param uri a router URI (its base URI, or a URI below it such as a source of the router)
     * @return the name of the router, or null when no router has that URI
     */
    String getRouterName(String uri);
}
