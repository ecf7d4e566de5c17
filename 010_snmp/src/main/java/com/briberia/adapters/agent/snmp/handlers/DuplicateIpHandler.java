/*
 * Exposes a fixed list of duplicate-IP status URIs for one SNMP mapping. When the registry loads
 * handlers, it appends each entry to that mapping's resolved URI and registers the result under
 * the mapping. SNMP writes are refused.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DuplicateIpHandler extends AbstractMultiUriStatusHandler {

    private static final Log log = LogFactory.getLog(DuplicateIpHandler.class);
    
    private final String TAG = "DuplicateIpHandler";

    /**
     * Twelve entries, four per master or slave group; the registry uses them only if exactly one
     * mapping names this handler's tag, otherwise it logs a warning and registers none of them.
     */
    String[] uris = { 
            "/data/master/9/card#duplicateIP",
            "/data/master/10/card#duplicateIP",
            "/data/master/11/card#duplicateIP",
            "/data/master/12/card#duplicateIP",
            
            "/data/slave/25/card#duplicateIP",
            "/data/slave/26/card#duplicateIP",
            "/data/slave/27/card#duplicateIP",
            "/data/slave/28/card#duplicateIP",
            
            "/data/master/25/card#duplicateIP",
            "/data/master/26/card#duplicateIP",
            "/data/master/27/card#duplicateIP",
            "/data/master/28/card#duplicateIP"
            };
    
    public void setValue(OidToMonakoMapping oidToMonakoMapping, SnmpOID oid, SnmpVar value) throws SnmpException {
        throw new SnmpException("unsupported");
    }


    public String getTag() {
        return TAG;
    }


    public String[] getUris() {
        return uris;
    }


    public String[] getFragments() {
        return null;
    }

}
