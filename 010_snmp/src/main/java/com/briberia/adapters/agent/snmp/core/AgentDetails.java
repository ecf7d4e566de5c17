package com.briberia.adapters.agent.snmp.core;

import java.io.Serializable;

/**
 * State of the agent shown over JMX: when it started, whether its start went well and whether a
 * startup trap was sent.
 */
public class AgentDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long startTime;
    private volatile boolean initialized;
    private volatile boolean trapReady;

    public AgentDetails(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isTrapReady() {
        return trapReady;
    }

    public void setTrapReady(boolean trapReady) {
        this.trapReady = trapReady;
    }

    @Override
    public String toString() {
        return "started " + new java.util.Date(startTime) + ", initialized " + initialized + ", trap ready " + trapReady;
    }
}
