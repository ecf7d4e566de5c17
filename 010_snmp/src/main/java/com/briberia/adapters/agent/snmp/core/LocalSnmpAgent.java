/*
 * Runs the local SNMP agent and exposes it over JMX. init loads the shared
 * SnmpConfigurationManager and, when parameters are given, builds the static SnmpConnector that
 * passes incoming requests to a RequestDispatcher. It then creates the AgentDetails,
 * LocalSnmpTrapper and TrapDispatcher, and registers this object as an MBean. stop undoes these
 * steps. The management operations delegate to three places: trap-enabled URIs go to the bean DAO
 * and then the dispatcher, transient URIs and trap switches go to the dispatcher, and community
 * and targets go to the configuration manager. init must run first, because every delegate field
 * is set there.
 */
package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.snmp.SnmpTrapEnabledBean;
import com.briberia.monako.data.bean.snmp.SnmpTrapTargetBean;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * Monako flavor of Local SNMP Agent.
 * </p>
 */
public final class LocalSnmpAgent implements LocalSnmpAgentMBean {

    private static final Logger log = Logger.getLogger(LocalSnmpAgent.class);

    /**
     * trapper and details are created on the first init and kept by later init calls. dispatcher
     * is built from both of them.
     */
    private LocalSnmpTrapper trapper;
    private AgentDetails details;
    private SnmpConfigurationManager configManager;

    /**
     * Buffer size handed to the SnmpConnector.
     */
    private static final int MAX_BUF_SIZE = 2048;
    private static final int DEFAULT_INPUT_PORT_NUMBER = 161;
    private static final String INPUT_PORT_NUMBER_TAG = "inputPort";
    private static final int DEFAULT_OUTPUT_PORT_NUMBER = 0;
    private static final String OUTPUT_PORT_NUMBER_TAG = "outputPort";
    /**
     * The connector is static, so every instance shares it. Each init that has parameters replaces
     * it, and getConnector returns it.
     */
    private static SnmpConnector connector;
    private TrapDispatcher dispatcher;

    /**
     * Initialize the SNMP agent.
     *
     * @throws ServiceException
     */
    public synchronized void init(Map params) throws ServiceException {
        // Becomes false if the configuration or the trap subsystem fails. A failed MBean
        // registration does not change it.
        boolean ok = true;

        // 1. Load configuration
        // initialize config manager
        try {
            configManager = SnmpConfigurationManager.getInstance();

        } catch (Exception x) {
            log.error("init - failed to load configuration", x);
            ok = false;
        }

        // 2. initialize parameters
        if (params == null) {
            log.warn("init - no parameters - SNMP agent won't be fully functional");
        } else {
            int inputPort = getPort(INPUT_PORT_NUMBER_TAG, params, DEFAULT_INPUT_PORT_NUMBER);
            int outputPort = getPort(OUTPUT_PORT_NUMBER_TAG, params, DEFAULT_OUTPUT_PORT_NUMBER);
            // Sets the SnmpAPI OID prefix before the connector is built, so OIDs are written in
            // the ".1.3.6..." form used by the trap and request code.
            SnmpAPI.setOIDPrefix(new SnmpOID("."));
            RequestDispatcher rd = new RequestDispatcher();
            // getFrameIpAddress can throw ServiceException, which is not caught here. init then
            // ends before the details, trapper, dispatcher and MBean steps run.
            connector = new SnmpConnector(inputPort, outputPort, getFrameIpAddress(), MAX_BUF_SIZE, false, rd);
        }


        // 3. Init SNMP Agent Details bean
        if (details == null) {
            // The start time is captured only once, so a repeated init keeps the original value.
            details = new AgentDetails(System.currentTimeMillis());
        }

        // 4. Init SNMP Trapping subsystem
        // init the Trapper
        try {
            if (trapper == null) {
                trapper = new LocalSnmpTrapper();
            }
            // init runs on every call, even when the trapper object is reused.
            trapper.init();

            if (dispatcher == null) {
                // Needs both the trapper and details, so it must come after them.
                dispatcher = new TrapDispatcher(trapper, details);
            }
            dispatcher.init();

        } catch (Exception x) {
            log.error("initKxSnmpAgent - failed to init trapper", x);
            ok = false;
        }

        // 5. Register this agent's MBean
        try {
            registerMBean();

        } catch (RuntimeException x) {
            log.error("initKxSnmpAgent - failed to register MBean", x);
        }

        // Records true only when the configuration and the trap subsystem both came up.
        details.setInitialized(ok);
    }

    /**
     * Stops the <code>LocalSnmpTrapper</code> and performs other cleanup tasks.
     */
    public void stop() {

        // 1. Deregister this agent's MBean
        try {
            // Each step has its own try, so a failure in one does not skip the steps after it.
            deregisterMBean();

        } catch (RuntimeException x) {
            log.error("shutDownSNMPAgent - failed to deregister MBean", x);
        }

        // 2. Destroy the trapper
        try {
            trapper.destroy();

        } catch (RuntimeException x) {
            log.warn("shutDownSNMPAgent - failed to destroy trapper", x);
        }

        // 3. Shut down the connector
        try {
            // If no connector was ever built, this throws NullPointerException, which the catch
            // logs as a warning.
            connector.stop();

        } catch (RuntimeException x) {
            log.warn("stop - failed to stop connector", x);
        }
    }

    /**
     * Adds a trap enabled URI via {@link LocalSnmpAgentMBean}.
     */
    public boolean addTrapEnabled(String uriString) {
        SnmpTrapEnabledBean bean = new SnmpTrapEnabledBean();

        try {
            bean = new SnmpTrapEnabledBean();
            // The DAO comes from the factory for the trap-enabled bean class, and create returns
            // the stored bean.
            BeanDAO dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);
            bean.setUri(URITreeNode.create(uriString));
            bean = (SnmpTrapEnabledBean) dao.create(bean);
            // The dispatcher rereads the trap-enabled settings so the new URI takes effect.
            dispatcher.reloadTrapEnabledSettings();
        } catch (Exception x) {
            log.error("addTrapEnabled - failed to create " + bean, x);
            bean = null; // clear anything returned from create
        }

        // true only when create returned a bean and the reload finished without throwing.
        return bean != null;
    }

    /**
     * Removes a trap enabled URI via {@link LocalSnmpAgentMBean}.
     */
    public boolean removeTrapEnabled(String uriString) {
        SnmpTrapEnabledBean bean = null;

        try {
            BeanDAO dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);
            // The stored entry is keyed by a UUID derived from the URI. A URI with no entry leaves
            // bean null, so nothing is deleted and the result is false.
            String uuid = SnmpTrapEnabledBean.convertUriToUuid(uriString);
            bean = (SnmpTrapEnabledBean) dao.retrieve(uuid);
            // bean is assigned before delete; if delete or the reload then throws, it is cleared
            // and the result is false.
            if (bean != null) {
                dao.delete(uuid);
                dispatcher.reloadTrapEnabledSettings();
            }
        } catch (Exception x) {
            log.error("removeTrapEnabled - failed to remove " + bean, x);
            bean = null; // removal did not complete
        }

        return bean != null;
    }

    /**
     * Adds a transient trap enabled URI via {@link LocalSnmpAgentMBean}.
     */
    public boolean addTrapEnabledTransient(String uriString) {
        // Transient entries are handled only by the dispatcher and never go through the DAO.
        return dispatcher.addTrapEnabledTransient(uriString);
    }

    /**
     * Removes a transient trap enabled URI via {@link LocalSnmpAgentMBean}.
     */
    public boolean removeTrapEnabledTransient(String uriString) {
        return dispatcher.removeTrapEnabledTransient(uriString);
    }

    /**
     * Adds a trap target via {@link LocalSnmpAgentMBean}.
     */
    public boolean addTrapTarget(String host, int port) {
        // true when the configuration manager returns a non-null result for the target.
        return (configManager.addTrapTarget(host, port) != null);
    }

    /**
     * Removes a trap target via {@link LocalSnmpAgentMBean}.
     */
    public boolean removeTrapTarget(String host, int port) {
        return (configManager.removeTrapTarget(host, port) != null);
    }

    /**
     * Generates a trap corresponding to the given URI from JMX.
     */
    public void generateTrap(String uri) {
        dispatcher.generateTrap(uri);
    }


    // LocalSnmpAgentMBean access methods

    public String getCommunity() throws DAOException {
        return configManager.getCommunity();
    }

    public void setCommunity(String community) throws Exception {
        configManager.setCommunity(community);
    }

    public Collection getTrapTargetList() throws DAOException {
        List<SnmpTrapTargetBean> targets = configManager.getTrapTargetList();

        List<String> list = new ArrayList<String>();
        // Each target bean is turned into its toString form, so JMX clients get plain strings. The
        // list is empty when there are no targets.
        for (SnmpTrapTargetBean bean : targets) {

            list.add(bean.toString());
        }
        return list;
    }

    public void reloadConfiguration() throws DAOException {
        configManager.reload();
    }

    public void reloadTrapEnabledSettings() throws DAOException, DAOManagerException {
        dispatcher.reloadTrapEnabledSettings();
    }

    public void printTrapEnabledBindings() {
        // This local variable hides the field and reads the manager through getInstance.
        SnmpConfigurationManager configManager = SnmpConfigurationManager.getInstance();
        // Writes three sections to standard output: the configuration's trap-enabled bindings, the
        // dispatcher's slot URIs, and its post-bind trap URIs.
        System.out.println("-------- Trap-Enable Bindings ---------------");
        for(URINode uri : configManager.getTrapEnabledBindings()) {
            System.out.println("  " + uri);
        }

        System.out.println("-------- Slot Bindings ----------------------");
        for(URINode uri : dispatcher.getSlotUris()) {
            System.out.println("  " + uri);
        }

        System.out.println("---------------------------------------------");
        System.out.println();
        System.out.println();
        System.out.println("--- Post-bind URIs --------------------------");
        for(String uri : dispatcher.getPostBindTrapUris()) {
            System.out.println("  " + uri);
        }
    }

    /** Test method to provide access to snmpGet via JMX. */
    public Object snmpGet(String oid) {
        Object value = null;
        try {
            // Uses a new RequestDispatcher, so the call bypasses the network, the community check
            // and pacing. An unmapped OID comes back as a noSuchInstance null.
            RequestDispatcher rd = new RequestDispatcher();
            // -96 (0xA0): GetRequest
            SnmpVar var = rd.dispatch(new SnmpOID(oid), null, (byte) -96);
            value = var.getVarObject();
        } catch(SnmpException x) {
            // On SnmpException the error is logged and null is returned.
            log.error("snmpGet - failed to get " + oid, x);
        }
        return value;
    }

    /** Test method to provide access to snmpSet via JMX. */
    public void snmpSet(String oid, String value, byte type) {
        try {
            RequestDispatcher rd = new RequestDispatcher();
            // type is the ASN.1 tag given to SnmpVar.createVariable, for example 2 for INTEGER.
            SnmpVar var = SnmpVar.createVariable(value, type);
            // -93 (0xA3): SetRequest
            rd.dispatch(new SnmpOID(oid), var, (byte) -93);
        } catch(SnmpException x) {
            log.error("snmpSet - failed to set " + oid + " to " + value + " (" + type + ")", x);
        }
    }

    // private methods
    // - - - - - - - -

    /** Registers this agent's MBean. */
    private void registerMBean() {
        try {
            // Registers under LocalSnmpAgentMBean.MBEAN_NAME. Failures are logged here and not
            // rethrown.
            MBeanUtils.registerMBean(this, LocalSnmpAgentMBean.MBEAN_NAME, LocalSnmpAgentMBean.class);

        } catch(Exception x) {
            log.error("registerMBean", x);
        }
    }

    /** Deregisters this agent's MBean. */
    private void deregisterMBean() {
        try {
            MBeanUtils.unregisterMBean(LocalSnmpAgentMBean.MBEAN_NAME);

        } catch(Exception x) {
            log.error("deregisterMBean", x);
        }
    }

    /** Convenience method to get a port number from a Map of parameters. */
    private int getPort(String tag, Map params, final int defaultValue) {
        // A missing key keeps the default. A non-numeric value is logged and also keeps it, so
        // "abc" for inputPort yields 161.
        String s = (String)params.get(tag);
        int port = defaultValue;
        if (s != null) {
            try {
                port = Integer.parseInt(s);
            } catch(Exception e) {
                log.error("invalid port number provided:  " + tag + "  " + (String)params.get(tag));
            }
        }
        return port;
    }

    public SnmpConnector getConnector() {
        return connector;
    }

    //get this frame's address
    private InetAddress getFrameIpAddress() throws ServiceException{
        try {

            // The frame address comes from this system property.
            String address = System.getProperty("com.briberia.executive.machine.inetaddress");
            if (address == null) {
                // Without the property, only a development system falls back to the local host
                // name. Any other system fails.
                if (!NativeInfo.isDevelopmentSystem()) {
                    throw new ServiceException("cannot find frame address. System property com.briberia.executive.machine.inetaddress is undefined");
                }
                address = InetAddress.getLocalHost().getHostName();
            }
            // Any failure, including an unresolvable name, is wrapped in a ServiceException.
            return InetAddress.getByName(address);
        } catch (Exception e) {
                throw new ServiceException(e);
        }
    }

    /**
     * These trap switches delegate to the dispatcher, so init must have created it.
     */
    public boolean isTrapsDisabled() {
        return dispatcher.isTrapsDisabled();
    }

    public void setTrapsDisabled(boolean trapsDisabled) {
        dispatcher.setTrapsDisabled(trapsDisabled);
    }

    public boolean isRedundantFilterDisabled() {
        return dispatcher.isRedundantFilterDisabled();
    }

    public void setRedundantFilterDisabled(boolean disabled) {
        dispatcher.setRedundantFilterDisabled(disabled);
    }

    public boolean isPostBindFilterDisabled() {
        return dispatcher.isPostBindFilterDisabled();
    }

    public void setPostBindFilterDisabled(boolean disabled) {
        dispatcher.setPostBindFilterDisabled(disabled);
    }

    public AgentDetails getAgentDetails() {
        return details;
    }
}
