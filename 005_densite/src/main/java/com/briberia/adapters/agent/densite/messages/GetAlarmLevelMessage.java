package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.exceptions.InvalidStatusIDDensiteException;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager;
import com.briberia.adapters.agent.densite.status.DensiteStatusID;
import com.briberia.adapters.agent.densite.status.DensiteStatusURIConverter;
import com.briberia.commons.util.URINode;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ALARM_LEVEL: the severity level of each status.
 */
public class GetAlarmLevelMessage
extends
AbstractStatusMessage
{
    public GetAlarmLevelMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    @Override
    protected int processStatus(DensiteStatusID status, int value)
        throws InvalidStatusIDDensiteException
    {
        try
        {
            URINode uri = DensiteStatusURIConverter.getURI(status);
            value = densiteStatusMapperRegistry.getSeverityLevel(uri).getIndex();
        }
        catch (Exception e)
        {
            value = FAILED;
        }
        addStatusResponse(status.getStatusID(), value);
        return ENTRY_LENGTH;
    }

    @Override
    protected void sendReply(DensiteSession session, ByteBuffer parameters, int length) throws IOException
    {
        session.sendMsg(0xFF, DensiteOpcode.ALARM_LEVEL.getValue(), parameters.array(), length);
    }
}
