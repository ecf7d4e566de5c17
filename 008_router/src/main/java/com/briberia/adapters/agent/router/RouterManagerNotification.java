/*
 * Wraps a RouterManagerEvent in a JMX notification. For a router named R1 the message reads "Added
 * R1" or "Removed R1", and listeners read the event itself through getRouterManagerEvent.
 */
package com.briberia.adapters.agent.router;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * Sent by the RemoteRouterManager for each router service added or removed.
 */
public class RouterManagerNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "com.briberia.adapters.agent.router.RouterManager";

    /**
     * One counter serves the whole class, so sequence numbers are unique across all sources in the
     * JVM.
     */
    private static final AtomicLong sequence = new AtomicLong();

    private final RouterManagerEvent event;

    public RouterManagerNotification(Object source, RouterManagerEvent event) {
        // The event must not be null, since the message is built from it before the field is set.
        super(TYPE, source, sequence.incrementAndGet(), System.currentTimeMillis(),
                (event.isRouterAdded() ? "Added " : "Removed ") + event.getRouterName());
        this.event = event;
    }

    public RouterManagerEvent getRouterManagerEvent() {
        return event;
    }
}
