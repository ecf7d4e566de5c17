package com.briberia.adapters.agent.snmp.daq;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.briberia.commons.util.URINode;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.data.Data;

/**
 * Data of the DAQ as the handlers read it, kept a short while.
 */
public interface DAQDataCache {

    /** The data at the URI, read for the OID (whose next OIDs may be read ahead). */
    Data getData(URINode uri, SnmpOID oid) throws DAQException;

    /** The number of bindings of the request being answered. */
    void setBatchHint(int count);
}
