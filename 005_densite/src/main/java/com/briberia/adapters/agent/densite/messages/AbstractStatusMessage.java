package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.exceptions.InvalidStatusIDDensiteException;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.agent.densite.status.DensiteStatusID;
import com.briberia.adapters.agent.densite.status.DensiteStatusIDImpl;
import com.briberia.adapters.agent.densite.status.DensiteStatusMapperRegistry;
import com.briberia.adapters.agent.densite.status.DensiteStatusURIConverter;
import com.briberia.commons.util.URINode;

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

    private final DensiteOpcode reply;

    public AbstractStatusMessage(DensiteOpcode opcode)
    {
        this(opcode, null);
    }

    /**
     * @param reply opcode of the reply that the default sendReply sends
     */
    protected AbstractStatusMessage(DensiteOpcode opcode, DensiteOpcode reply)
    {
        super(opcode);
        this.reply = reply;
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
     * Handles one entry and adds its reply with addStatusResponse: by default the value that
     * handleStatus gives for the URI of the status, or the failure value.
     *
     * @return the number of reply bytes added
     */
    protected int processStatus(DensiteStatusID status, int value) throws InvalidStatusIDDensiteException
    {
        try
        {
            value = handleStatus(DensiteStatusURIConverter.getURI(status), value);
        }
        catch (Exception e)
        {
            value = FAILED;
        }
        addStatusResponse(status.getStatusID(), value);
        return ENTRY_LENGTH;
    }

    /**
     * @return the reply value of the status at the URI; by default the value of the request
     */
    protected int handleStatus(URINode uri, int value) throws Exception
    {
        return value;
    }

    protected void addStatusResponse(int statusId, int value)
    {
        response.putInt((statusId << 8) | (value & 0xFF));
    }

    /** Adds bytes to the reply of the current entry. */
    protected void addResponseBytes(byte[] bytes)
    {
        response.put(bytes);
    }

    /**
     * Sends the first length bytes of the parameters as the reply opcode.
     */
    protected void sendReply(DensiteSession session, ByteBuffer parameters, int length) throws IOException
    {
        session.sendMsg(DensitePDU.REPLY, reply.getValue(), parameters.array(), length);
    }
}
