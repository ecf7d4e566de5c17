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
 * STATUS: the current value of each status (0 while its data is not known).
 */
public class GetStatusMessage
extends
AbstractStatusMessage
{
    public GetStatusMessage(DensiteOpcode opcode)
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
            com.briberia.monako.data.Data data = com.briberia.monako.dsi.spi.DSIManager.getDSIFactory().getDataService().getData(uri);
            value = data == null ? 0 : com.briberia.adapters.agent.densite.status.DensiteStatusDispatcher.getInstance().getValue(data);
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
        session.sendMsg(0xFF, DensiteOpcode.STATUS.getValue(), parameters.array(), length);
    }
}
