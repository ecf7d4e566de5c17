package com.briberia.adapters.agent.snmp.oidmapper;

import com.briberia.adapters.agent.snmp.core.KxOidRequestHandler;

/**
 * The registry of the agent's OIDs: their mappings by OID and by URI, the OID order, and the
 * handlers by tag.
 */
public interface OidMapperRegistry {

    OidToMonakoMapping getMappingFromOid(String oid, Object subject);

    OidToMonakoMapping getMappingFromUri(String uri, Object subject);

    /** The OID that follows the OID in the registry, or null at its end. */
    String getNextOid(String oid);

    KxOidRequestHandler getHandler(String tag);
}
