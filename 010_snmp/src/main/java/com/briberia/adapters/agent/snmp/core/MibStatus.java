package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpInt;

/**
 * Values of the MIB's textual conventions GsmStatus and MTOnOffStatus (see mib/KALEIDO-KX-MIB.xml).
 */
public final class MibStatus {

    public static final SnmpInt GSM_STATUS_NORMAL = new SnmpInt(1);
    public static final SnmpInt GSM_STATUS_ERROR = new SnmpInt(2);
    public static final SnmpInt GSM_STATUS_DISABLED = new SnmpInt(3);

    public static final SnmpInt MT_ON = new SnmpInt(1);
    public static final SnmpInt MT_OFF = new SnmpInt(2);

    /** The state value of the platform's status or alarm as GsmStatus: 10 normal, above error, else disabled. */
    public static SnmpInt getGsmStatus(int stateValue) {
        return stateValue == 10 ? GSM_STATUS_NORMAL : stateValue > 10 ? GSM_STATUS_ERROR : GSM_STATUS_DISABLED;
    }

    private MibStatus() {
    }
}
