/*
 * Keeps the running router services in a map keyed by router name, in the order they were added,
 * and sends a JMX notification for each service added or removed. The map is guarded by its own
 * lock, and the notifications are sent after that lock is released.
 */
package com.briberia.adapters.agent.router;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.NotificationBroadcasterSupport;

/**
 * Registry of the running router services: knows them by name and base URI, and notifies each one
 * added or removed.
 */
public class RemoteRouterManager extends NotificationBroadcasterSupport implements RemoteRouterManagerMBean {

    private static final RemoteRouterManager instance = new RemoteRouterManager();

    /**
     * LinkedHashMap keeps insertion order, which the name list and the URI lookup follow; a second
     * service under the same name replaces the first in its place.
     */
    private final Map<String, RouterServiceJMX> services = new LinkedHashMap<String, RouterServiceJMX>();

    private RemoteRouterManager() {
    }

    public static RemoteRouterManager getInstance() {
        return instance;
    }

    public void routerServiceAdded(RouterServiceJMX service) {
        String name = service.getRouter().getRouterName();
        synchronized (services) {
            services.put(name, service);
        }
        sendNotification(new RouterManagerNotification(MBEAN_NAME, new RouterManagerEvent(name, true)));
    }

    public void routerServiceRemoved(RouterServiceJMX service) {
        String name = service.getRouter().getRouterName();
        synchronized (services) {
            // A service already replaced under its name is neither removed nor announced, so the
            // newer service stays.
            if (services.get(name) != service) {
                return;
            }
            services.remove(name);
        }
        sendNotification(new RouterManagerNotification(MBEAN_NAME, new RouterManagerEvent(name, false)));
    }

    public List<String> getRouterNames() {
        synchronized (services) {
            // Returns a copy, so callers can iterate it without holding the lock.
            return new ArrayList<String>(services.keySet());
        }
    }

    public String getRouterName(String uri) {
        synchronized (services) {
            for (Map.Entry<String, RouterServiceJMX> entry : services.entrySet()) {
                String base = entry.getValue().getBaseURI();
                if (uri.equals(base) || uri.startsWith(base + "/")) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
