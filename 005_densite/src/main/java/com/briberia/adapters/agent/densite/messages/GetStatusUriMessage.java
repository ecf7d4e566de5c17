package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.exceptions.InvalidStatusIDDensiteException;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.status.DensiteStatusID;
import com.briberia.adapters.agent.densite.status.DensiteStatusURIConverter;

/**
 * URI_STATUS: for each status its entry, then the URI of its data ended by a 0 byte (an unknown
 * status has the failure value and an empty URI).
 */
public class GetStatusUriMessage
extends
AbstractStatusMessage
{
    public GetStatusUriMessage(DensiteOpcode opcode)
    {
        super(opcode, DensiteOpcode.URI_STATUS);
    }

    @Override
    protected int processStatus(DensiteStatusID status, int value)
        throws InvalidStatusIDDensiteException
    {
        String uri = "";
        try
        {
            uri = DensiteStatusURIConverter.getURI(status).getURIString();
        }
        catch (Exception e)
        {
            value = FAILED;
        }
        addStatusResponse(status.getStatusID(), value);
        byte[] text = (uri + '\0').getBytes(getCharset());
        addResponseBytes(text);
        return ENTRY_LENGTH + text.length;
    }
}
