/*
 * Resolves OIDs inside the trap target table into freshly built mappings for the index, host and
 * port columns, and supplies the next cell OID from the current number of configured trap targets.
 * Lookups by URI always return null, so the registry's URI search moves on to other mappers.
 */
package com.briberia.adapters.agent.snmp.oidmapper;

import com.briberia.adapters.agent.snmp.core.SnmpConfigurationManager;

import org.apache.log4j.Logger;

/**
 * Dynamically generate the OID of trap target table elements, meaning the
 * <CODE>outerIdx.innerIdx</CODE> appended to end of the table OID.
 */
public final class TrapTargetOidMapper extends AbstractDynamicOidMapper {
    
    private static final Logger log = Logger.getLogger(TrapTargetOidMapper.class);
    
    private static final int COLUMN_COUNT = 3;
    
    /**
     * Set through the miranda.agent.snmp.trapTargetEntryOid system property and read once when the
     * class initializes, so later changes to the property have no effect.
     */
    private static final String ENTRY_OID = System.getProperty("miranda.agent.snmp.trapTargetEntryOid", ".1.3.6.1.4.1.3872.21.2.8.1");
    
    private static final String ENTRY_OID_PREFIX = ENTRY_OID + ".";
    
    /**
     * Each column prefix ends in a dot, so .1. matches column 1 but not column 10 or higher.
     */
    private static final String INDEX_OID_PREFIX = ENTRY_OID + ".1.";
    
    private static final String HOST_OID_PREFIX = ENTRY_OID + ".2.";
    
    private static final String PORT_OID_PREFIX = ENTRY_OID + ".3.";

    
    @Override
    protected String getEntryOid() {
        return ENTRY_OID;
    }


    /**
     * The trailing dot keeps the entry OID itself out of this mapper.
     */
    public boolean hasMapping(String oid) {
        return (oid != null) && oid.startsWith(ENTRY_OID_PREFIX);
    }


    @Override
    protected String doGetNextOid(int col, int row) {
        // get the number of actual rows in the config
        int rowCount = 0;
        try {
            // If the configuration cannot be read, the row count stays 0 and a warning is logged
            // instead of the exception propagating.
            rowCount = SnmpConfigurationManager.getInstance().getTrapTargetList().size();
        } catch (Exception x) {
            log.warn("doGetNextOid - failed to get configuration", x);
        }

        return getNextCellOid(col, row, COLUMN_COUNT, rowCount);
    }

    
    /**
     * Returns mapping for one of the OID in the table:
     * <li>Index (<b>&lt;TrapTargetOidMapper.INDEX_OID_PREFIX&gt;.x1.x2</b>)</li>
     * <li>TrapTargetHostHandler (<b>&lt;TrapTargetOidMapper.HOST_OID_PREFIX&gt;.x1.x2</b>)</li>
     * <li>TrapTargetPortHandler (<b>&lt;TrapTargetOidMapper.PORT_OID_PREFIX&gt;.x1.x2</b>)</li>
     */
    public OidToMonakoMapping getMappingFromOid(String oid, Object subject) {
        if (oid == null) {
            return null;
        }
        OidToMonakoMapping mapping = null;
        // With the default entry OID, .1.3.6.1.4.1.3872.21.2.8.1.2.1.3 matches the host prefix; an
        // OID in any other column gets null.
        if (oid.startsWith(INDEX_OID_PREFIX)) {
            mapping = new OidToMonakoMapping(oid, buildEntryUri("kxTrapTargetIndex"), "Integer32", "TableIndexHandler", null, null);
        } else if (oid.startsWith(HOST_OID_PREFIX)) {
            mapping = new OidToMonakoMapping(oid, buildEntryUri("kxTrapTargetHost"), "IpAddress", "TrapTargetHostHandler", null, null);
        } else if (oid.startsWith(PORT_OID_PREFIX)) {
            mapping = new OidToMonakoMapping(oid, buildEntryUri("kxTrapTargetPort"), "Integer32", "TrapTargetPortHandler", null, null);
        }
        if (log.isDebugEnabled()) {
            log.debug("getMappingFromOid - " + oid + " --> " + mapping);
        }
        return mapping;
    }
    

    public OidToMonakoMapping getMappingFromUri(String uri, Object subject) {
        return null;
    }

}
