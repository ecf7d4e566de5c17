/*
 * Answers MIB-II scalar reads by the name in the mapping's first argument. Only sysUpTime is
 * served; any other name, including a null argument, ends in SnmpException.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.SnmpAgentManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * The MIB-II scalars named by the argument: sysUpTime, the agent's time since its start in
 * hundredths of a second.
 */
public class Mib2Handler extends AbstractHandler {

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        if ("sysUpTime".equals(mapping.getArg1())) {
            long start;
            try {
                start = SnmpAgentManager.getInstance().getAgentDetails().getStartTime();
            } catch (RuntimeException e) {
                // Any RuntimeException while reading the start time is reported as the agent not
                // being started, so the caller sees an SnmpException instead.
                throw new SnmpException("agent not started");
            }
            // Milliseconds since the start, divided by 10 with integer division, give hundredths
            // of a second. For example, 12,345 ms after the start gives "1234", and the type byte
            // sets the variable's SNMP type.
            return SnmpVar.createVariable(String.valueOf((System.currentTimeMillis() - start) / 10), (byte) 67);
        }
        throw new SnmpException("unsupported MIB-II object " + mapping.getArg1());
    }
}
