/*
 * Returns, as text, the friendly name of the virtual alarm bean of the OID's row. A row with no
 * bean makes getBean throw SnmpException.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * The friendly name of a virtual alarm.
 */
public class VirtualAlarmFriendlyNameHandler extends AbstractVirtualAlarmHandler {

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        return text(getBean(oid).getFriendlyName());
    }
}
