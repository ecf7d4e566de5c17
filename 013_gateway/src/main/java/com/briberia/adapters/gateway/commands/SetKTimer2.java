package com.briberia.adapters.gateway.commands;

/**
 * Sets a timer of the room as setKTimer does, with the attributes capitalised (TimerName,
 * StartTime, PresetTime, TimerMode) and the timer's EndMode besides.
 */
public final class SetKTimer2 extends SetKTimer {

    public SetKTimer2() {
        super();
    }

    public void setEndMode(String endMode) {
        this.endMode = endMode;
    }
}
