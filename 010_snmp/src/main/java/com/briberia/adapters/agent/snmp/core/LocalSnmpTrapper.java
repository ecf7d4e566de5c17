package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.briberia.adapters.agent.snmp.common.StandardTrapDef;
import com.briberia.adapters.gsm.client.ServiceException;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.data.bean.snmp.SnmpTrapTargetBean;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Provides a very simple implementation of a SNMP trapper. It uses the AdventNet SNMP classes to send the
 * SNMP traps to the trap listeners' addresses provided in the configuration.
 * </p>
 */
final class LocalSnmpTrapper implements TrapConsumer {

    /** Default class logger. */
    private static final Logger log = Logger.getLogger(LocalSnmpTrapper.class);

    static final String DEBOUNCING_PROPERTY = "miranda.agent.snmp.traps.debouncingDelay";

    static final long DEBOUNCING_DEFAULT = 5;

    /** sysUpTime.0 OID, bound first in every trap PDU. */
    private static final SnmpOID UPTIME_OID = new SnmpOID(".1.3.6.1.2.1.1.3.0");

    /** snmpTrapOID.0 OID, bound second in every trap PDU. */
    private static final SnmpOID TRAPID_OID = new SnmpOID(".1.3.6.1.6.3.1.1.4.1.0");

    /** API required by the SNMP trap classes. */
    private SnmpAPI snmpApi;

    /** The session used to send the traps. */
    private SnmpSession snmpSession;

    /** Provides access to configuration information */
    private final SnmpConfigurationManager configManager;

    /** Currently allows selection of "local address" to send traps from via Java system property. */
    private String[] localAddress = new String[1];

    /**
     * Default constructor.
     *
     */
    LocalSnmpTrapper() {
        configManager = SnmpConfigurationManager.getInstance();
        // Defaults to an empty string when the property is unset. The same one-element array is
        // applied to the session and to every per-target send.
        localAddress[0] = System.getProperty("com.briberia.executive.machine.inetaddress", "");
    }

    /**
     * Initialization procedure.
     *
     * @throws ServiceException In case anything goes wrong during the initialization process.
     */
    public synchronized void init()
            throws DAOException, DAOManagerException, ServiceException {

        // init must run before destroy, because destroy closes this API without a null check.
        snmpApi = new SnmpAPI();
    }

    /**
     * Cleanup procedure.
     */
    public synchronized void destroy() {
        // The session exists only once a trap has been sent; it is closed before the API it was
        // created from.
        if (snmpSession != null) {
            snmpSession.close();
            snmpSession = null;
        }
        snmpApi.close();
    }

    /**
     * Sends a trap.
     *
     * @throws SnmpException Some errors regarding the sending of the trap were encountered.
     */
    public void sendTrap(
        String trapOid, 
        String trapName, 
        long upTime, 
        boolean generic, 
        List<SnmpVarBind> varbindList)
        throws SnmpException {
      
        if (log.isDebugEnabled()) {
            log.debug("sendTrap - " + trapOid + ", " + trapName + ", " + upTime + ", " + generic 
                    + ", " + varbindList);
        }
        
        // request PDU and standard varbinds

        SnmpPDU pdu = new SnmpPDU();
        // -89 (0xA7): SNMPv2-Trap PDU
        pdu.setCommand((byte) -89);
        // 1: SNMPv2c
        pdu.setVersion(1);

        // uptime
        // ------

        // 67 (0x43): TimeTicks
        SnmpVar uptimeVar = SnmpVar.createVariable(String.valueOf(upTime), (byte) 67);
        // SNMPv2 traps must carry sysUpTime.0 first and snmpTrapOID.0 second, so these two
        // bindings must stay ahead of the caller's.
        pdu.addVariableBinding(new SnmpVarBind(UPTIME_OID, uptimeVar));

        // trap id binding
        // ---------------

        // 6: OBJECT IDENTIFIER
        SnmpVar trapOidVar = SnmpVar.createVariable(trapOid, (byte) 6);
        pdu.addVariableBinding(new SnmpVarBind(TRAPID_OID, trapOidVar));

        // non-standard varbinds, if any

        if (varbindList != null) {
            // Caller varbinds follow the two standard ones in list order; a null list adds none.
            for(SnmpVarBind vb : varbindList) {
                pdu.addVariableBinding(vb);
            }
        }

        // trap type (6: enterprise specific)
        // ---------

        pdu.setTrapType(generic
                ? getStandardTrapDef(trapOid).getType()
                        : 6);

        // community
        // ---------

        pdu.setCommunity(configManager.getCommunity());

        // get session and send to all targets

        SnmpSession session = null;
        try {
            // A session that cannot be opened is not an error to the caller: the trap is dropped
            // with a warning and the method returns normally.
            session = getSnmpSession();
        } catch(SnmpException x) {
            log.warn("sendTrap - can't open session (normal if in shutdown) - " + x);
        }

        if (session != null) {
            // One PDU is re-addressed for each target, so it must be sent before the options for
            // the next target are set.
            for(Iterator targetIterator = configManager.getTrapTargetList().iterator();
            targetIterator.hasNext(); ) {
                SnmpTrapTargetBean target = (SnmpTrapTargetBean) targetIterator.next();
                // A failure for one target is logged, and the remaining targets are still tried.
                try {
                    sendTrapToOne(target, pdu, session);

                } catch(SnmpException x) {
                    log.warn("sendTrap - failed to send " + trapOid + " to " + target, x);
                }
            }
        }
    }

    private void sendTrapToOne(SnmpTrapTargetBean target, SnmpPDU pdu, SnmpSession session)
    throws SnmpException {
                
        UDPProtocolOptions option = new UDPProtocolOptions(target.getTargetHostAddress(),
                target.getTargetPort());

        option.setLocalAddresses(localAddress);
        pdu.setProtocolOptions(option);
        // If the session is not alive, this target is skipped without any log entry.
        if (session.isAlive()) {
           session.send(pdu);            
        }
    }

    /**
     * Constructs one instance of a SnmpSession to be reused across the sendTrap() calls.
     *
     * @return A ready to use instance of a SnmpSession.
     * @throws SnmpException Some errors occurred while trying to allocate a needed resource.
     */
    private SnmpSession getSnmpSession() throws SnmpException {

       // The cached session is reused until it is missing or no longer established, and only then
       // reopened.
       if (snmpSession == null || !snmpSession.isSessionEstablished()) {
            if (snmpSession != null) {
                snmpSession.close();
            }
            snmpSession = new SnmpSession(snmpApi);
            UDPProtocolOptions option = new UDPProtocolOptions();
            option.setLocalAddresses(localAddress);         
            snmpSession.setProtocolOptions(option);
            snmpSession.open();
       }
       return snmpSession;
    }
    
    /**
     * Given trap OID, return trap definition from static definitions. A convenience method.
     * 
     * @param       oid  trap oid
     * @return      trap definition, if any
     */
    public static StandardTrapDef getStandardTrapDef(String oid) {
    
        // only OIDs under the standard traps subtree are looked up
        
        if (oid != null && oid.startsWith(".1.3.6.1.6.3.1.1.5.")) {
            // The prefix test above limits this linear scan to the standard traps subtree; null or
            // other OIDs return null.
            for(StandardTrapDef def : StandardTrapDef.values()) {
                if (def.getOid().equals(oid)) {
                    return def;
                }
            }
        }
        
        return null;                        
    }
}
