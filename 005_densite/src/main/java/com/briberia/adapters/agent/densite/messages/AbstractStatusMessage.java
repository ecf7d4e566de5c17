package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.exceptions.InvalidStatusIDDensiteException;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.status.DensiteStatusID;
import com.briberia.adapters.agent.densite.status.DensiteStatusIDImpl;
import com.briberia.adapters.agent.densite.status.DensiteStatusMapperRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A request on a list of statuses: a count byte, then one 4-byte entry per status, the status id
 * in the upper 24 bits and a value in the lowest byte. The reply holds the count, then the bytes
 * that processStatus adds for each entry.
 */
public abstract class AbstractStatusMessage extends AbstractDensiteMessage
{
    /** Size of one entry of the request. */
    protected static final int ENTRY_LENGTH = 4;

    /** Value of an entry whose status could not be handled. */
    protected static final int FAILED = 0x28;

    protected DensiteStatusMapperRegistry densiteStatusMapperRegistry = DensiteStatusMapperRegistry.getInstance();

    private final ByteBuffer response = ByteBuffer.allocate(MAX_FULLPAYLOAD_LENGTH);

    public AbstractStatusMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    /**
     * @return the status id and the value as one entry, e.g. id 0x16 and value 2 give 0x1602
     */
    public static int buildStatusIdAndValue(DensiteStatusID statusId, int value)
    {
        return (statusId.getStatusID() << 8) | (value & 0xFF);
    }

    public void process(DensiteSession session) throws IOException
    {
        int count = getLength() > 0 ? getValueAsByte(0) & 0xFF : 0;
        response.clear();
        response.put((byte) count);
        for (int i = 0; i < count && 1 + (i + 1) * ENTRY_LENGTH <= getLength(); i++)
        {
            int entry = getValueAsInt(1 + i * ENTRY_LENGTH);
            int statusId = entry >>> 8;
            int value = entry & 0xFF;
            try
            {
                processStatus(new DensiteStatusIDImpl(statusId), value);
            }
            catch (InvalidStatusIDDensiteException e)
            {
                log.warn("invalid status id 0x" + Integer.toHexString(statusId));
                addStatusResponse(statusId, FAILED);
            }
        }
        sendReply(session, response, response.position());
    }

    /**
     * Handles one entry and adds its reply with addStatusResponse.
     *
     * @return the number of reply bytes added
     */
    protected abstract int processStatus(DensiteStatusID status, int value) throws InvalidStatusIDDensiteException;

    protected void addStatusResponse(int statusId, int value)
    {
        response.putInt((statusId << 8) | (value & 0xFF));
    }

    /** Adds bytes to the reply of the current entry. */
    protected void addResponseBytes(byte[] bytes)
    {
        response.put(bytes);
    }

    protected abstract void sendReply(DensiteSession session, ByteBuffer parameters, int length) throws IOException;
}
