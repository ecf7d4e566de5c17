package com.briberia.adapters.agent.snmp.oidmapper;

/**
 * Maps the OIDs of a table whose rows change while the agent runs.
 */
public interface DynamicOidMapper {

    /** True when the OID lies inside the table. */
    boolean hasMapping(String oid);

    OidToMonakoMapping getMappingFromOid(String oid, Object subject);

    OidToMonakoMapping getMappingFromUri(String uri, Object subject);

    /** The table's cell that follows the OID, its first cell for an OID before the table, else null. */
    String getNextDynamicOid(String oid);
}
