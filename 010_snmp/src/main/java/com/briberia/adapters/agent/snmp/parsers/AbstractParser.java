package com.briberia.adapters.agent.snmp.parsers;

import com.briberia.monako.data.bean.XmlParserException;

import java.io.Reader;

import org.apache.commons.digester.Digester;

/**
 * Reads an XML document into objects by the Digester rules that the subclass adds to
 * {@link #parser}.
 */
public abstract class AbstractParser {

    protected Digester parser = new Digester();

    /** The object of the document's root element. */
    public Object parse(Reader reader) throws XmlParserException {
        try {
            return parser.parse(reader);
        } catch (Exception e) {
            throw new XmlParserException("cannot parse: " + e.getMessage(), e);
        }
    }
}
