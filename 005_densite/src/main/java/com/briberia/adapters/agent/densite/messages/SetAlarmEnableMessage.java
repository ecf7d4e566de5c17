/*
 * Sets each status's alarm enable flag in the mapper registry, tells the alarm manager about that
 * URI, and echoes the requested value.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.commons.util.URINode;

/**
 * Enables (value 1) or disables (0) each status; the reply is ALARM_ENABLE.
 */
public class SetAlarmEnableMessage
extends
AbstractStatusMessage
{
    public SetAlarmEnableMessage(DensiteOpcode opcode)
    {
        super(opcode, DensiteOpcode.ALARM_ENABLE);
    }

    @Override
    protected int handleStatus(URINode uri, int value) throws Exception
    {
        // Any nonzero value enables the status, so 2 counts as enabled, but the value echoed back
        // stays 2.
        densiteStatusMapperRegistry.setEnable(uri, value != 0);
        DensiteAlarmAndReportManager.getInstance().updateManagedAlarm(uri);
        return value;
    }
}
