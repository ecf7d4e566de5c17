/*
 * Wraps a router command in a JMX notification of one fixed type. The command object travels in
 * its own field, while the notification message carries only its string form, or "null" when the
 * command is null.
 */
package com.briberia.adapters.agent.router;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

import com.briberia.icontrol.routers.common.commands.RouterCommand;

/**
 * A router command sent by a RouterServiceJMX to its clients.
 */
public class RouterCommandNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "com.briberia.adapters.agent.router.RouterCommand";

    /**
     * One counter serves every instance in the JVM, so sequence numbers rise across all sources.
     */
    private static final AtomicLong sequence = new AtomicLong();

    private final RouterCommand command;

    public RouterCommandNotification(String source, RouterCommand command) {
        super(TYPE, source, sequence.incrementAndGet(), System.currentTimeMillis(), String.valueOf(command));
        this.command = command;
    }

    public RouterCommand getCommand() {
        return command;
    }
}
