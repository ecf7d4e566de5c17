package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.ServiceDefinitions;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;

/**
 * Writes into the card's memory block: a 2-byte offset, then the bytes. A write past the block
 * gives NACK 0x0b.
 */
public class SetMemBlockMessage
extends
AbstractDensiteMessage
{
    private static final byte[] memBlock = new byte[ServiceDefinitions.MEMBLOCK_SIZE];

    public SetMemBlockMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        int offset = getLength() >= 2 ? getValueAsShort(0) & 0xFFFF : -1;
        int len = getLength() - 2;
        if (offset < 0 || offset + len > memBlock.length)
        {
            session.sendNACK(0x0b);
            return;
        }
        synchronized (memBlock)
        {
            System.arraycopy(buffer.array(), 2, memBlock, offset, len);
        }
        session.sendACK();
    }

    /**
     * @return a copy of the memory block
     */
    public static byte[] getMemBlock()
    {
        synchronized (memBlock)
        {
            return memBlock.clone();
        }
    }
}
