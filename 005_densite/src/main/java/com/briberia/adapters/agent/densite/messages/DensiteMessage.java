/*
 * Defines what every Densite message offers. Content is written at byte offsets through the
 * addContent overloads, read back through the getValueAs methods, and the message then acts in
 * process against the session it arrived on. MAX_FULLPAYLOAD_LENGTH (0x1000, 4096 bytes) caps a
 * message's full payload, and AbstractDensiteMessage uses it as its buffer size.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

abstract public interface DensiteMessage
{
    public final static int MAX_FULLPAYLOAD_LENGTH = 0x1000;


    public void addContent(ByteBuffer src, int srcOffset, int destOffset, int len);

    public String toString();

    /**
     * Appends another packet's payload after this message's content, so one logical message can
     * span several packets.
     */
    public void addContent(AbstractDensiteMessage packet);
    
    public void process(DensiteSession session) throws IOException;
    
    public Charset getCharset();
    
    public void addContent(String value, int offset, int length);

    public void addContent(byte value, int offset);

    public void addContent(short value, int offset);

    public void addContent(int value, int offset);
    
    public String getValueAsString(int offset, int length);

    public byte getValueAsByte(int offset);

    public short getValueAsShort(int offset);

    public DensiteOpcode getOpcode();

    /**
     * The bytes [0, getLength()) of the buffer.
     */
    public byte[] getParams();
}
