package com.briberia.adapters.agent.snmp.core;

import com.briberia.commons.management.MBeanUtils;

import javax.management.ObjectName;

/**
 * Reaches the running {@link LocalSnmpAgent} through its MBean on the platform MBean server.
 */
public final class SnmpAgentManager {

    private static SnmpAgentManager instance;

    private SnmpAgentManager() {
    }

    public static synchronized SnmpAgentManager getInstance() {
        if (instance == null) {
            instance = new SnmpAgentManager();
        }
        return instance;
    }

    /** The connector of the agent; fails while no agent is registered. */
    public SnmpConnector getConnector() {
        return (SnmpConnector) attribute("Connector");
    }

    /** The details of the agent; fails while no agent is registered. */
    public AgentDetails getAgentDetails() {
        return (AgentDetails) attribute("AgentDetails");
    }

    private Object attribute(String name) {
        try {
            return MBeanUtils.getMBeanServer().getAttribute(new ObjectName(LocalSnmpAgentMBean.MBEAN_NAME), name);
        } catch (Exception e) {
            throw new IllegalStateException("No SNMP agent registered: " + e, e);
        }
    }
}
