/*
 * Chooses which power-supply status URIs the registry should attach to the single mapping naming
 * this handler, based on the frame model reported by the native layer. Each listed URI is appended
 * to that mapping's resolved URI and registered to it, and SNMP writes are refused.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.commons.lang.NativeInfo;

/**
 * <P>Example
 * <P><TT>/data/master/9/card#PSU_A_DC_OK</TT>
 * <BR><TT>/data/master/9/card#PSU_A_AC_OK</TT>
 * <BR><TT>/data/master/9/card#PSU_A_Temp_OK</TT>
 * <BR><TT>/data/master/9/card#PSU_B_DC_OK</TT>
 * <BR><TT>/data/master/9/card#PSU_B_AC_OK</TT>
 * <BR><TT>/data/master/9/card#PSU_B_Temp_OK</TT>
 * 
 */
public class PowerSupplyStatusHandler extends AbstractMultiUriStatusHandler {

    private final String TAG = "PowerSupplyStatusHandler";
    
    // FR7 frames
    String[] urisFr7 = { 
            "/data/master/0/card#PSU_48VA_OK",
            "/data/master/0/card#PSU_A_OK",
            "/data/master/0/card#PSU_48VB_OK",
            "/data/master/0/card#PSU_B_OK"
            };
    
    // all other frame models
    String[] urisFr7Exp = { 
            "/data/master/0/card#PSU_48VA_OK",
            "/data/master/0/card#PSU_A_OK",
            "/data/master/0/card#PSU_48VB_OK",
            "/data/master/0/card#PSU_B_OK",
            
            "/data/master/16/card#PSU_48VA_OK",
            "/data/master/16/card#PSU_A_OK",
            "/data/master/16/card#PSU_48VB_OK",
            "/data/master/16/card#PSU_B_OK",
            
            "/data/slave/16/card#PSU_48VA_OK",
            "/data/slave/16/card#PSU_A_OK",
            "/data/slave/16/card#PSU_48VB_OK",
            "/data/slave/16/card#PSU_B_OK"
            };
    
    // FR4 frames
    String[] urisFr4 = { 
            "/data/master/9/card#PSU_A_DC_OK",
            "/data/master/9/card#PSU_A_AC_OK",
            "/data/master/9/card#PSU_A_Temp_OK",
            "/data/master/9/card#PSU_B_DC_OK",
            "/data/master/9/card#PSU_B_AC_OK",
            "/data/master/9/card#PSU_B_Temp_OK",
            "/data/master/9/card#PSU%20A%20absent",
            "/data/master/9/card#PSU%20B%20absent", 
            
            "/data/master/10/card#PSU_A_DC_OK",
            "/data/master/10/card#PSU_A_AC_OK",
            "/data/master/10/card#PSU_A_Temp_OK",
            "/data/master/10/card#PSU_B_DC_OK",
            "/data/master/10/card#PSU_B_AC_OK",
            "/data/master/10/card#PSU_B_Temp_OK",
            "/data/master/10/card#PSU%20A%20absent",
            "/data/master/10/card#PSU%20B%20absent"
            };

    // FR1 frames
    String[] urisFr1 = { 
            "/data/master/0/card/psuDiag#PSU_A_OK",
            "/data/master/0/card/psuDiag#PSU_B_OK"
            };
    
    public void setValue(OidToMonakoMapping oidToMonakoMapping, SnmpOID oid, SnmpVar value) throws SnmpException {
        throw new SnmpException("unsupported");
    }

    public String getTag() {
        return TAG;
    }


    public String[] getUris() {
        // The model is read on every call, so the registered list depends on its value at the
        // moment the registry loads handlers.
        String frameModelId = NativeInfo.getFrameModelId();
        // Model "0" gets the FR4 list of 16 URIs on masters 9 and 10; the entries containing %20
        // hold percent-encoded spaces and are registered in that encoded form.
        if (frameModelId.equals("0")) {
            return urisFr4;
        } else if (frameModelId.equals("2")) { //FR7
            // Model "2" gets only the four master 0 entries.
            return urisFr7;
        } else if (frameModelId.equals("5") || frameModelId.equals("7")){ //FR1
            // Models "5" and "7" both get the two psuDiag entries under master 0.
            return urisFr1;
        } else {
            // Any other model, for example "3", falls back to the 12 entries covering master 0,
            // master 16 and slave 16.
            return urisFr7Exp;
        }
    }


    /**
     * Null keeps the registry out of the fragment branch, which it reaches only when the URI list
     * is empty.
     */
    public String[] getFragments() {
        return null;
    }

}
