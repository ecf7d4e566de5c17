/*
 * Names a channel UUID and a monitor wall output. The message is "channel -> output", so a cleared
 * output reads "null -> OUT.0", because string concatenation prints a null channel as "null".
 */
package com.briberia.adapters.agent.router.monitorwall;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * A channel assigned to (or, with a null channel, taken off) an output of the monitor wall.
 */
public class ChannelAssignmentNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "com.briberia.adapters.agent.router.monitorwall.ChannelAssignment";

    /**
     * One counter serves the whole class, so every notification of this type gets a distinct,
     * rising sequence number.
     */
    private static final AtomicLong sequence = new AtomicLong();

    private final String channelUUID;

    private final String destinationID;

    public ChannelAssignmentNotification(String source, String channelUUID, String destinationID) {
        super(TYPE, source, sequence.incrementAndGet(), System.currentTimeMillis(), channelUUID + " -> " + destinationID);
        this.channelUUID = channelUUID;
        this.destinationID = destinationID;
    }

    public String getChannelUUID() {
        return channelUUID;
    }

    public String getDestinationID() {
        return destinationID;
    }
}
