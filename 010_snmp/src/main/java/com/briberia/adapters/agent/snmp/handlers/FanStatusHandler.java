/*
 * Supplies the fan and blower status URIs that the registry, while loading handlers, appends to
 * the resolved URI of the single mapping naming this handler, so that notifications on any of
 * those URIs resolve to that one mapping. Writes through SNMP are always rejected with an
 * SnmpException.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * <P>Fixed list of fan and blower status URIs checked for a single
 * SNMP mapping.
 * 
 */
public class FanStatusHandler extends AbstractMultiUriStatusHandler {
    
    /**
     * The registry stores the handler under this tag and looks up its mappings by the same string,
     * so it must equal the handler name given in those mappings.
     */
    private final String TAG = "FanStatusHandler";

    /**
     * 58 entries: six fans on master 0, nine each on masters 9 to 12, six each on master 16 and
     * slave 16, and four blowers on master 0; each is appended unchanged to the base URI, e.g.
     * base plus /data/master/9/card#fan3_OK.
     */
    String[] uris = { 
            "/data/master/0/card#fan1_OK",
            "/data/master/0/card#fan2_OK",
            "/data/master/0/card#fan3_OK",
            "/data/master/0/card#fan4_OK",
            "/data/master/0/card#fan5_OK",
            "/data/master/0/card#fan6_OK",
            
            "/data/master/9/card#fan1_OK",
            "/data/master/9/card#fan2_OK",
            "/data/master/9/card#fan3_OK",
            "/data/master/9/card#fan4_OK",
            "/data/master/9/card#fan5_OK",
            "/data/master/9/card#fan6_OK",
            "/data/master/9/card#fan7_OK",
            "/data/master/9/card#fan8_OK",
            "/data/master/9/card#fan9_OK",
            
            "/data/master/10/card#fan1_OK",
            "/data/master/10/card#fan2_OK",
            "/data/master/10/card#fan3_OK",
            "/data/master/10/card#fan4_OK",
            "/data/master/10/card#fan5_OK",
            "/data/master/10/card#fan6_OK",
            "/data/master/10/card#fan7_OK",
            "/data/master/10/card#fan8_OK",
            "/data/master/10/card#fan9_OK",
            
            "/data/master/11/card#fan1_OK",
            "/data/master/11/card#fan2_OK",
            "/data/master/11/card#fan3_OK",
            "/data/master/11/card#fan4_OK",
            "/data/master/11/card#fan5_OK",
            "/data/master/11/card#fan6_OK",
            "/data/master/11/card#fan7_OK",
            "/data/master/11/card#fan8_OK",
            "/data/master/11/card#fan9_OK",
            
            "/data/master/12/card#fan1_OK",
            "/data/master/12/card#fan2_OK",
            "/data/master/12/card#fan3_OK",
            "/data/master/12/card#fan4_OK",
            "/data/master/12/card#fan5_OK",
            "/data/master/12/card#fan6_OK",
            "/data/master/12/card#fan7_OK",
            "/data/master/12/card#fan8_OK",
            "/data/master/12/card#fan9_OK",

            "/data/master/16/card#fan1_OK",
            "/data/master/16/card#fan2_OK",
            "/data/master/16/card#fan3_OK",
            "/data/master/16/card#fan4_OK",
            "/data/master/16/card#fan5_OK",
            "/data/master/16/card#fan6_OK",

            "/data/slave/16/card#fan1_OK",
            "/data/slave/16/card#fan2_OK",
            "/data/slave/16/card#fan3_OK",
            "/data/slave/16/card#fan4_OK",
            "/data/slave/16/card#fan5_OK",
            "/data/slave/16/card#fan6_OK",

            "/data/master/0/card#blower_NE",    // blower fans
            "/data/master/0/card#blower_SE",    // blower fans
            "/data/master/0/card#blower_NW",    // blower fans
            "/data/master/0/card#blower_SW"     // blower fans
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


    /**
     * Returning null makes the registry skip its per-fragment registration, since it checks the
     * URI list first and treats a null fragment list as empty.
     */
    public String[] getFragments() {
        return null;
    }

}
