package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.CustomMapping;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * The name of what raised a trap: the value of a table's name column (e.g. a virtual alarm's
 * friendly name), else the URI of the data of the mapping.
 */
public class TrapFriendlyNameHandler extends AbstractTrapObjectHandler {

    protected SnmpVar getValue(OidToMonakoMapping source) throws SnmpException {
        return source instanceof CustomMapping ? getSourceValue(source) : text(source.retreiveResolvedUri());
    }
}
