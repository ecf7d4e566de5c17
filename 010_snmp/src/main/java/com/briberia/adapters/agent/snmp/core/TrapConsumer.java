package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.List;

/**
 * Sends the traps built by the {@link TrapDispatcher}.
 */
public interface TrapConsumer {

    /**
     * Sends the trap of the OID with its uptime (hundredths of a second) and objects; generic
     * tells a standard trap (coldStart...) from an enterprise one.
     */
    void sendTrap(String oid, String name, long upTime, boolean generic, List<SnmpVarBind> varbinds)
        throws SnmpException;
}
