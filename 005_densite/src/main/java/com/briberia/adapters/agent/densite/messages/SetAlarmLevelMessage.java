/*
 * Sets the severity level of one status. processStatus maps the status to a URI and the value to a
 * severity level, then stores the level in the registry and refreshes the managed alarm for that
 * URI. It appends a response entry that echoes the status id and the value, or FAILED if any step
 * threw. sendReply sends the collected response parameters under the ALARM_LEVEL opcode value.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.exceptions.InvalidStatusIDDensiteException;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager;
import com.briberia.adapters.agent.densite.status.DensiteSeverityLevel;
import com.briberia.adapters.agent.densite.status.DensiteStatusID;
import com.briberia.adapters.agent.densite.status.DensiteStatusURIConverter;
import com.briberia.commons.util.URINode;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SetAlarmLevelMessage
extends
AbstractStatusMessage
{
    public SetAlarmLevelMessage(DensiteOpcode opcode)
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

            DensiteSeverityLevel level = DensiteSeverityLevel.getEnum(value);

            densiteStatusMapperRegistry.setSeverityLevel(uri, level);
            
            // Runs after the registry update, so the alarm manager works from the new level.
            DensiteAlarmAndReportManager.getInstance().updateManagedAlarm(uri);
        }
        catch (Exception e)
        {
            // Status code reported when the level could not be set
            value = FAILED;
        }

        // A response entry is added on success and on failure alike, so every handled status
        // produces exactly one entry.
        addStatusResponse(status.getStatusID(), value);

        // This is how many bytes of packet response we require for this particular message
        return ENTRY_LENGTH;
    }
    
    @Override
    protected void sendReply(DensiteSession session, ByteBuffer parameters, int length) throws IOException
    {
        // Sends only the first length bytes of parameters rather than the whole backing array.
        session.sendMsg(0x15, DensiteOpcode.ALARM_LEVEL.getValue(), parameters.array(), length);
    }
}
