package com.briberia.adapters.agent.snmp.oidmapper;

import com.adventnet.snmp.snmp2.SnmpOID;

/**
 * A mapping that stands for several OIDs, each with its own mapping.
 */
public interface MultiOidMapping {

    OidToMonakoMapping getMapping(SnmpOID oid);
}
