package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.KxOidRequestHandler;
import com.briberia.adapters.agent.snmp.daq.DAQDataCache;
import com.briberia.adapters.agent.snmp.daq.DAQDataCacheManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * Base of the handlers: the DAQ data cache, and read-only objects.
 */
public abstract class AbstractHandler implements KxOidRequestHandler {

    protected DAQDataCache daq = DAQDataCacheManager.getInstance();

    /** Read-only unless overridden. */
    public void setValue(OidToMonakoMapping mapping, SnmpOID oid, SnmpVar value) throws SnmpException {
        throw new SnmpException("unsupported");
    }

    /** The name of the class, which the rules and mappings use as the tag. */
    public String getTag() {
        return getClass().getSimpleName();
    }

    /** A text value (OCTET STRING). */
    protected static SnmpVar text(String value) throws SnmpException {
        return SnmpVar.createVariable(value == null ? "" : value, (byte) 4);
    }
}
