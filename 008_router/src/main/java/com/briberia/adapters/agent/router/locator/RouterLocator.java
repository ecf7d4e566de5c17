package com.briberia.adapters.agent.router.locator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.adapters.agent.router.RouterClientJMX;
import com.briberia.adapters.agent.router.RouterClientJMXListener;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanUtils;

/**
 * Looks for a logical router by name among the router services of this machine's router manager
 * (JMX, port 8086) and hands its client to the listeners once found. Retrying, it keeps looking and
 * tells the listeners again each time the router comes back; otherwise it stops after the first find.
 */
public class RouterLocator implements RouterClientJMXListener {

    private static final Log log = LogFactory.getLog(RouterLocator.class);

    private final RouterClientJMX client;

    private final boolean retry;

    private final List<RouterLocatorListener> listeners = new CopyOnWriteArrayList<RouterLocatorListener>();

    private volatile boolean found;

    private volatile boolean stopped;

    /** A locator that does not retry is done after the first find. */
    private volatile boolean done;

    RouterLocator(String routerName, boolean retry) {
        this.retry = retry;
        String host = NativeInfo.getFrameIPAddress();
        client = new RouterClientJMX(routerName, MBeanUtils.getURL(host, "8086").toString());
        client.addRouterClientJMXListener(this);
        client.init();
    }

    /**
     * A listener added after the router was found is told at once.
     */
    public synchronized void addListener(RouterLocatorListener listener) {
        listeners.add(listener);
        if (found && !stopped) {
            listener.routerFound(client);
        }
    }

    public void removeListener(RouterLocatorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops looking; the client is stopped unless it was handed over by a locator that does not retry.
     */
    public void stopRetry() {
        boolean stopClient;
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            stopClient = retry || !found;
        }
        client.removeRouterClientJMXListener(this);
        if (stopClient) {
            client.stop();
        }
    }

    public synchronized void routerFound() {
        if (stopped || done) {
            return;
        }
        found = true;
        log.info("Router found: " + client.getRouterName());
        for (RouterLocatorListener listener : listeners) {
            listener.routerFound(client);
        }
        // Not removed from the client here: the client is iterating its listeners.
        done = !retry;
    }

    public void routerLost() {
        if (!done) {
            found = false;
        }
    }
}
