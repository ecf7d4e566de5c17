/*
 * Shares one NotificationEmitterMBeanConnector per JMX URL and object name among router clients
 * and tracks who uses it. activateConnector takes the host and port from the URL, creates the
 * connector on first use and records the client. deactivateConnector drops the client and aborts
 * the connector once no client is left. Both methods are synchronized on the single instance, and
 * each adds or removes a key in both maps together, so the two maps hold the same keys.
 */
package com.briberia.adapters.agent.router;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briberia.commons.management.NotificationEmitterMBeanConnector;

/**
 * One connector to a router service MBean, shared by the clients of that MBean; it is aborted when
 * its last client lets it go. Clients are told apart by identity (RouterClientJMX compares by router name).
 */
public class RouterClientJMXConnections {

    /** The form MBeanUtils.getURL gives: service:jmx:rmi:///jndi/rmi://host:port/jmxrmi. */
    private static final Pattern JMX_URL = Pattern.compile("service:jmx:rmi:///jndi/rmi://([^:/]+):(\\d+)/jmxrmi");

    private static final RouterClientJMXConnections instance = new RouterClientJMXConnections();

    /**
     * Keyed by the JMX URL and the object name joined by a space.
     */
    private final Map<String, NotificationEmitterMBeanConnector<RouterServiceJMXMBean>> connectors =
            new HashMap<String, NotificationEmitterMBeanConnector<RouterServiceJMXMBean>>();

    /**
     * The client set of a key exists exactly as long as its connector.
     */
    private final Map<String, Set<RouterClientJMX>> clients = new HashMap<String, Set<RouterClientJMX>>();

    public static RouterClientJMXConnections getInstance() {
        return instance;
    }

    public synchronized NotificationEmitterMBeanConnector<RouterServiceJMXMBean> activateConnector(String jmxUrl,
            String objectName, RouterClientJMX client) throws MalformedURLException {
        Matcher url = JMX_URL.matcher(jmxUrl);
        if (!url.matches()) {
            throw new MalformedURLException("Not a JMX server URL: " + jmxUrl);
        }
        String key = jmxUrl + " " + objectName;
        NotificationEmitterMBeanConnector<RouterServiceJMXMBean> connector = connectors.get(key);
        if (connector == null) {
            connector = new NotificationEmitterMBeanConnector<RouterServiceJMXMBean>(url.group(1), url.group(2),
                    objectName, RouterServiceJMXMBean.class);
            connectors.put(key, connector);
            // An identity set, so two clients with the same router name each count as a user.
            clients.put(key, Collections.newSetFromMap(new IdentityHashMap<RouterClientJMX, Boolean>()));
        }
        // Adding the same client object twice counts it once.
        clients.get(key).add(client);
        return connector;
    }

    public synchronized void deactivateConnector(String jmxUrl, String objectName, RouterClientJMX client) {
        String key = jmxUrl + " " + objectName;
        Set<RouterClientJMX> users = clients.get(key);
        // Nothing happens for an unknown key, for a client not in the set, or while other clients
        // remain.
        if (users == null || !users.remove(client) || !users.isEmpty()) {
            return;
        }
        clients.remove(key);
        // With the last client gone, the connector is aborted and forgotten, and a later activate
        // builds a new one.
        connectors.remove(key).abort();
    }
}
