package com.briberia.adapters.agent.audioout.cascade;

import java.io.Serializable;

/**
 * A request, sent by one frame of a cascaded wall to the next, to set or reset the cascade audio
 * input of a head. The slot is the logical slot and the head is 0-based.
 */
public class CascadeAudioEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum EventType {
        SET, RESET;
    }

    private final EventType eventType;

    private final int slotNumber;

    private final int headNumber;

    public CascadeAudioEvent(EventType eventType, int slotNumber, int headNumber) {
        this.eventType = eventType;
        this.slotNumber = slotNumber;
        this.headNumber = headNumber;
    }

    public EventType getEventType() {
        return eventType;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public int getHeadNumber() {
        return headNumber;
    }

    public String toString() {
        return eventType + " slot " + slotNumber + " head " + headNumber;
    }
}
