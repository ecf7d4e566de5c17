/*
 * Reads the host column of the trap target table. getTarget finds the target of the OID's row, and
 * its host address is returned as a variable of the given SNMP type byte.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * The host of a trap target, as IpAddress.
 */
public class TrapTargetHostHandler extends AbstractTrapTargetHandler {

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        return SnmpVar.createVariable(getTarget(oid).getTargetHostAddress(), (byte) 64);
    }
}
