package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * Answers the requests on the OIDs of the mappings that name it by its tag.
 */
public interface KxOidRequestHandler {

    /** The name under which the mappings refer to this handler. */
    String getTag();

    SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException;

    void setValue(OidToMonakoMapping mapping, SnmpOID oid, SnmpVar value) throws SnmpException;
}
