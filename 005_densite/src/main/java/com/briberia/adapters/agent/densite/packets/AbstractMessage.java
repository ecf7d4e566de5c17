package com.briberia.adapters.agent.densite.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * A message body in a byte buffer. Values are read and written big-endian at absolute offsets.
 */
public abstract class AbstractMessage {

    /** Text of the messages (the front-panel LCD uses ISO-8859-1). */
    protected static final Charset CHARSET = Charset.forName("ISO-8859-1");

    protected ByteBuffer buffer;

    /**
     * @param capacity size of the buffer
     * @param position first write position
     * @param limit limit of the buffer
     */
    public AbstractMessage(int capacity, int position, int limit) {
        buffer = ByteBuffer.allocate(capacity);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.limit(limit);
        buffer.position(position);
    }

    public Charset getCharset() {
        return CHARSET;
    }

    /** Writes the text at offset, cut or padded with spaces to length bytes. */
    public void addContent(String value, int offset, int length) {
        buffer.position(offset);
        buffer.put(pad(value, length));
    }

    /** Writes the text at the position of dest, cut or padded with spaces to len bytes. */
    public void addContent(String value, int len, ByteBuffer dest) {
        dest.put(pad(value, len));
    }

    /** Writes the bytes into dest at the absolute offset. */
    public void addContent(byte[] src, int destOffset, ByteBuffer dest) {
        for (int i = 0; i < src.length; i++) {
            dest.put(destOffset + i, src[i]);
        }
    }

    public void addContent(byte value, int offset) {
        buffer.put(offset, value);
    }

    public void addContent(short value, int offset) {
        buffer.putShort(offset, value);
    }

    public void addContent(int value, int offset) {
        buffer.putInt(offset, value);
    }

    public String getValueAsString(int offset, int length) {
        return new String(buffer.array(), offset, length, getCharset());
    }

    public byte getValueAsByte(int offset) {
        return buffer.get(offset);
    }

    public short getValueAsShort(int offset) {
        return buffer.getShort(offset);
    }

    public int getValueAsInt(int offset) {
        return buffer.getInt(offset);
    }

    private byte[] pad(String value, int length) {
        byte[] text = (value == null ? "" : value).getBytes(getCharset());
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = i < text.length ? text[i] : (byte) ' ';
        }
        return result;
    }
}
