package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.MibStatus;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <P>Handles EquipmentStatus of an SNMP mapping. Maps the card presence
 * and safe mode state to the SNMP status.
 * 
 */
public class CardStatusHandler extends AbstractHandler {

    private static final Log log = LogFactory.getLog(CardStatusHandler.class);
    
    private final String TAG = "CardStatusHandler";
    
    
    /**
     * Check the cardPresent resource. If its state value is 10, check the
     * normalSafeMode resource.  If that state value is 10 too, return GSM_STATUS_NORMAL, 
     * otherwise return GSM_STATUS_ERROR. If the cardPresent state value is not 10,
     * return GSM_STATUS_DISABLED
     */
    public SnmpVar getValue(OidToMonakoMapping oidToMonakoMapping, SnmpOID oid) throws SnmpException {
        // Stays NORMAL unless the card is absent or safe mode is not 10.
        SnmpInt value = MibStatus.GSM_STATUS_NORMAL;
        
        try {
            String baseUri = oidToMonakoMapping.retreiveResolvedUri();
            URINode uri = URITreeNode.create(baseUri + "#cardPresent");
            Status presentStatus = (Status)daq.getData(uri, oid);
            // if present, check the safe mode state; otherwise report disabled
            if (presentStatus.getStateValue() == 10) {
                // Safe mode is read from the card sub-node, whereas cardPresent is a fragment on
                // the base URI itself.
                uri = URITreeNode.create(baseUri + "/card#normalSafeMode");
                Status onError = (Status)daq.getData(uri, oid);
                // Only an exact 10 keeps NORMAL; any other safe mode value reports ERROR.
                if (onError.getStateValue() != 10) {
                    value = MibStatus.GSM_STATUS_ERROR;
                }
            } else {
                value = MibStatus.GSM_STATUS_DISABLED;
            }
        } catch (Exception e) {
            log.info(e);
            throw new SnmpException();
        }
        return value;
    }

    public void setValue(OidToMonakoMapping oidToMonakoMapping, SnmpOID oid, SnmpVar value) throws SnmpException {
        throw new SnmpException("unsupported");
    }

    public String getTag() {
        return TAG;
    }
}
