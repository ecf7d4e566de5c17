package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.MibStatus;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Status;

import org.apache.commons.lang.ArrayUtils;

/**
 * The status of several data: the mapping's URI followed by each of {@link #getUris()} (or of
 * {@link #getFragments()}), read from the DAQ; the worst of those present, as GsmStatus (error
 * over normal over disabled), or disabled when none is present.
 */
public abstract class AbstractMultiUriStatusHandler extends AbstractHandler {

    /** The URIs relative to the mapping's URI; registered as the URIs of its trap. */
    public abstract String[] getUris();

    /** Fragments added to the mapping's URI, used when there are no URIs. */
    public abstract String[] getFragments();

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        String[] parts = ArrayUtils.isEmpty(getUris()) ? getFragments() : getUris();
        String base = mapping.retreiveResolvedUri();
        SnmpInt worst = MibStatus.GSM_STATUS_DISABLED;
        try {
            for (String part : parts == null ? new String[0] : parts) {
                Data data = daq.getData(URITreeNode.create(base + part), oid);
                if (data instanceof Status) {
                    SnmpInt status = MibStatus.getGsmStatus(((Status) data).getStateValue());
                    if (status == MibStatus.GSM_STATUS_ERROR || worst == MibStatus.GSM_STATUS_DISABLED) {
                        worst = status;
                    }
                }
            }
        } catch (Exception e) {
            throw new SnmpException("cannot read the status of " + base + ": " + e);
        }
        return worst;
    }
}
