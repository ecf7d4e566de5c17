/*
 * Reports whether the agent is bound to the virtual alarm of a table row. The row's bean comes
 * from the OID and its URI is built from it. The value is MT_ON when the configured virtual alarm
 * bindings contain that URI, MT_OFF otherwise.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.MibStatus;
import com.briberia.adapters.agent.snmp.core.SnmpConfigurationManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.commons.util.URITreeNode;

/**
 * Whether a virtual alarm sends traps (MTOnOffStatus): on while the agent is bound to it.
 */
public class AutoTrapEnabledHandler extends AbstractVirtualAlarmHandler {

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        // A row without a bean, or a bean without a URI, throws SnmpException here before the
        // bindings are read.
        boolean bound = SnmpConfigurationManager.getInstance().getVirtualAlarmBindings()
            .contains(URITreeNode.create(getBeanUri(getBean(oid))));
        return bound ? MibStatus.MT_ON : MibStatus.MT_OFF;
    }
}
