/*
 * Answers STATUS by looking up each status URI in the data service and converting the data found
 * into a protocol value through the status dispatcher.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.status.DensiteStatusDispatcher;
import com.briberia.monako.data.Data;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.commons.util.URINode;

/**
 * STATUS: the current value of each status (0 while its data is not known).
 */
public class GetStatusMessage
extends
AbstractStatusMessage
{
    public GetStatusMessage(DensiteOpcode opcode)
    {
        super(opcode, DensiteOpcode.STATUS);
    }

    @Override
    protected int handleStatus(URINode uri, int value) throws Exception
    {
        Data data = DSIManager.getDSIFactory().getDataService().getData(uri);
        // Missing data reads as 0 instead of being passed to the dispatcher.
        return data == null ? 0 : DensiteStatusDispatcher.getInstance().getValue(data);
    }
}
