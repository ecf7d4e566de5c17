/*
 * Answers ALARM_ENABLE by mapping each status URI to 1 when the status mapper registry marks it
 * enabled, else 0.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.commons.util.URINode;

/**
 * ALARM_ENABLE: 1 for each enabled status, else 0.
 */
public class GetAlarmEnableMessage
extends
AbstractStatusMessage
{
    public GetAlarmEnableMessage(DensiteOpcode opcode)
    {
        super(opcode, DensiteOpcode.ALARM_ENABLE);
    }

    @Override
    protected int handleStatus(URINode uri, int value) throws Exception
    {
        // The requested value is ignored and nothing is changed.
        return densiteStatusMapperRegistry.isEnable(uri) ? 1 : 0;
    }
}
