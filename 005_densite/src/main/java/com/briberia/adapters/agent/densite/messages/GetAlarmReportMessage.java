package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.commons.util.URINode;

/**
 * ALARM_REPORT: 1 for each status that raises the GPI report line, else 0.
 */
public class GetAlarmReportMessage
extends
AbstractStatusMessage
{
    public GetAlarmReportMessage(DensiteOpcode opcode)
    {
        super(opcode, DensiteOpcode.ALARM_REPORT);
    }

    @Override
    protected int handleStatus(URINode uri, int value) throws Exception
    {
        return densiteStatusMapperRegistry.isReport(uri) ? 1 : 0;
    }
}
