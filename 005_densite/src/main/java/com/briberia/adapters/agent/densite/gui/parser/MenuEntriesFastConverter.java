/*
 * Turns a menu XML stream into its root MenuEntry with a Javolution object reader, reading the
 * root element under MenuEntry.XML_TAG2. A null stream and XML stream errors both surface as
 * IOException, so callers handle one exception type.
 */
package com.briberia.adapters.agent.densite.gui.parser;

import java.io.IOException;
import java.io.InputStream;

import javolution.xml.XMLObjectReader;
import javolution.xml.stream.XMLStreamException;

/**
 * Reads the menu: the root element <code>lcd-menu</code> and its <code>entry</code> children.
 */
public class MenuEntriesFastConverter
{
    public MenuEntry parse(InputStream in) throws IOException
    {
        if (in == null)
            throw new IOException("no menu resource");
        try
        {
            XMLObjectReader reader = XMLObjectReader.newInstance(in);
            try
            {
                return reader.read(MenuEntry.XML_TAG2, MenuEntry.class);
            }
            finally
            {
                // Closing in finally releases the reader even when reading fails.
                reader.close();
            }
        }
        catch (XMLStreamException e)
        {
            throw new IOException("cannot read the menu", e);
        }
    }
}
