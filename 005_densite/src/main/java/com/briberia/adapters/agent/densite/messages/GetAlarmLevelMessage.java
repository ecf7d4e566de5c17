/*
 * Answers ALARM_LEVEL by mapping each status URI to the index of the severity level that the
 * status mapper registry holds for it.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.commons.util.URINode;

/**
 * ALARM_LEVEL: the severity level of each status.
 */
public class GetAlarmLevelMessage
extends
AbstractStatusMessage
{
    public GetAlarmLevelMessage(DensiteOpcode opcode)
    {
        super(opcode, DensiteOpcode.ALARM_LEVEL);
    }

    @Override
    protected int handleStatus(URINode uri, int value) throws Exception
    {
        // The incoming value is not used.
        return densiteStatusMapperRegistry.getSeverityLevel(uri).getIndex();
    }
}
