package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.icontrol.gsm.common.Alarm;

/**
 * The causes of a virtual alarm: the text of its alarm, empty while it has none.
 */
public class VirtualAlarmCausesHandler extends AbstractVirtualAlarmHandler {

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        Alarm alarm = getAlarm(mapping, getBean(oid));
        return text(alarm == null ? "" : alarm.getText());
    }
}
