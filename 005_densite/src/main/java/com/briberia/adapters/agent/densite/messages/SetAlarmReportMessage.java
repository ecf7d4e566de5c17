package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.commons.util.URINode;

/**
 * Sets whether each status raises the GPI report line (value 1) or not (0); the reply is ALARM_REPORT.
 */
public class SetAlarmReportMessage
extends
AbstractStatusMessage
{
    public SetAlarmReportMessage(DensiteOpcode opcode)
    {
        super(opcode, DensiteOpcode.ALARM_REPORT);
    }

    @Override
    protected int handleStatus(URINode uri, int value) throws Exception
    {
        densiteStatusMapperRegistry.setReport(uri, value != 0);
        DensiteAlarmAndReportManager.getInstance().updateManagedAlarm(uri);
        return value;
    }
}
