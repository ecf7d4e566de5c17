package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * The severity of a trap: the value (status) of the mapping that raised it.
 */
public class TrapSeverityHandler extends AbstractTrapObjectHandler {

    protected SnmpVar getValue(OidToMonakoMapping source) throws SnmpException {
        return getSourceValue(source);
    }
}
