/*
 * Provides the base for incoming Densite messages. Each message owns a big-endian buffer of
 * MAX_FULLPAYLOAD_LENGTH bytes, an opcode and a length that marks how many bytes are valid. Raw
 * bytes are copied into the buffer at given offsets, a multi-part message grows by appending the
 * payload of later packets, and subclasses act on the result in process. getParams hands out a
 * copy of the valid bytes.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.AbstractMessage;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDensiteMessage 
	extends 
	AbstractMessage 
	implements
	DensiteMessage
{
	protected static final Log log = LogFactory.getLog(AbstractDensiteMessage.class);
	
	protected DensiteOpcode opcode;
	
	private int length;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	private int position=0;
	
	public AbstractDensiteMessage(DensiteOpcode opcode)
	{	
		// Fixed packet buffer size
		super(DensiteMessage.MAX_FULLPAYLOAD_LENGTH, 0, DensiteMessage.MAX_FULLPAYLOAD_LENGTH);
		// Multi-byte values in the buffer are stored and read most significant byte first.
		this.buffer.order(ByteOrder.BIG_ENDIAN);
		this.opcode = opcode;
	}
	
    public void addContent(ByteBuffer src, int srcOffset, int destOffset, int len)
    {
	    // Copies len bytes from src's backing array, starting at srcOffset, to destOffset in this
	    // buffer. The length field is left unchanged, and the copy throws if it would run past the
	    // buffer's capacity.
	    buffer.position(destOffset);
        buffer.put(src.array(), srcOffset, len);
    }

    public abstract void process(DensiteSession session)  throws IOException;

    public DensiteOpcode getOpcode()
    {
        return opcode;
    }

    public byte[] getParams()
    {
        // Copies bytes 0 to getLength()-1, so a length of 0 yields an empty array.
        return java.util.Arrays.copyOf(buffer.array(), getLength());
    }
    
    public String toString()
    {
    	return opcode.toString();
    }

    public void addContent(AbstractDensiteMessage packet)
    {
        // A smaller buffer is replaced by a full-size one, with the old bytes from 0 up to its
        // limit copied to the start.
        if(this.buffer.capacity() < DensiteMessage.MAX_FULLPAYLOAD_LENGTH)
        {
            ByteBuffer newBuffer = java.nio.ByteBuffer.allocate(DensiteMessage.MAX_FULLPAYLOAD_LENGTH);
            this.buffer.position(0);
            newBuffer.put(this.buffer);
            this.buffer = newBuffer;
            
            this.position = this.buffer.position();
        }
        
        this.buffer.position(getLength());
        // The first 6 bytes of the other packet (its PDU header and opcode) are skipped; its bytes
        // up to its length are added after this message's content.
        this.buffer.put(packet.buffer.array(), 6, packet.getLength() - 6);
        // The new length is the old length plus the other packet's length minus 6, e.g. 100 + (50
        // - 6) = 144; a total above the buffer capacity makes put throw before this line runs.
        setLength(this.buffer.position());
    }
}
