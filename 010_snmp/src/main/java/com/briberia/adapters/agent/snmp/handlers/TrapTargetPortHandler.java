/*
 * Reads the port column of the trap target table. getTarget finds the target of the OID's row, and
 * its port is returned as an SnmpInt.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * The UDP port of a trap target.
 */
public class TrapTargetPortHandler extends AbstractTrapTargetHandler {

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        return new SnmpInt(getTarget(oid).getTargetPort());
    }
}
