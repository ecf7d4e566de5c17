package com.briberia.adapters.agent.densite.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Parameters of the resolution messages: the head number, then the friendly name (ISO-8859-1)
 * ended by a 0 byte; an unknown name is empty.
 */
public final class ResolutionMessageUtil
{
    private static final Charset CHARSET = Charset.forName("ISO-8859-1");

    private ResolutionMessageUtil()
    {
    }

    public static byte[] getParams(int head, String friendlyName) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        if (friendlyName != null)
            out.write(friendlyName.getBytes(CHARSET));
        out.write(0);
        return out.toByteArray();
    }

    /**
     * @return the name that starts at offset of the bytes, up to a 0 byte or the end
     */
    public static String getName(byte[] params, int offset)
    {
        int end = offset;
        while (end < params.length && params[end] != 0)
            end++;
        return new String(params, offset, end - offset, CHARSET);
    }
}
