/*
 * Management operations of the local agent, reached over JMX under one fixed object name: start
 * and stop, trap bindings and targets, the community, configuration reloads, single get and set
 * requests, and switches that turn traps and filters off.
 */
package com.briberia.adapters.agent.snmp.core;

import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManagerException;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;

/**
 * JMX interface of the {@link LocalSnmpAgent}.
 */
public interface LocalSnmpAgentMBean {

    /**
     * Built from the agent class's package, so moving that class changes the name that
     * SnmpAgentManager looks up.
     */
    String MBEAN_NAME = ClassUtils.getPackageName(LocalSnmpAgent.class) + ":name=LocalSnmpAgent";

    void init(Map params) throws ServiceException;

    void stop();

    boolean addTrapEnabled(String uri);

    boolean removeTrapEnabled(String uri);

    boolean addTrapEnabledTransient(String uri);

    boolean removeTrapEnabledTransient(String uri);

    boolean addTrapTarget(String host, int port);

    boolean removeTrapTarget(String host, int port);

    void generateTrap(String uri);

    String getCommunity() throws DAOException;

    void setCommunity(String community) throws Exception;

    Collection getTrapTargetList() throws DAOException;

    void reloadConfiguration() throws DAOException;

    void reloadTrapEnabledSettings() throws DAOException, DAOManagerException;

    void printTrapEnabledBindings();

    Object snmpGet(String oid);

    void snmpSet(String oid, String value, byte type);

    boolean isTrapsDisabled();

    void setTrapsDisabled(boolean trapsDisabled);

    boolean isRedundantFilterDisabled();

    void setRedundantFilterDisabled(boolean disabled);

    boolean isPostBindFilterDisabled();

    void setPostBindFilterDisabled(boolean disabled);

    /**
     * SnmpAgentManager reads these two getters through the MBean server as the attributes
     * AgentDetails and Connector.
     */
    AgentDetails getAgentDetails();

    SnmpConnector getConnector();
}
