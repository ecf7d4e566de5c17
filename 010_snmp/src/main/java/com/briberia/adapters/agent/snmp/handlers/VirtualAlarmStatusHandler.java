/*
 * Gives a virtual alarm row's status. getAlarm uses the trap's alarm when the mapping carries one,
 * and otherwise asks the alarm service by the bean's URI.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.MibStatus;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.icontrol.gsm.common.Alarm;

/**
 * The state of a virtual alarm as GsmStatus; disabled while it has no alarm.
 */
public class VirtualAlarmStatusHandler extends AbstractVirtualAlarmHandler {

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        Alarm alarm = getAlarm(mapping, getBean(oid));
        // With no alarm, the row reads as disabled instead of failing; otherwise MibStatus
        // translates the alarm's state.
        return alarm == null ? MibStatus.GSM_STATUS_DISABLED : MibStatus.getGsmStatus(alarm.getState());
    }
}
