/*
 * Serializes a registry of OID mappings to XML and back with Javolution object readers and
 * writers. Both directions use the same binding, built on each call. The binding loads the
 * registry and mapping classes and writes and reads mapping elements under the name
 * "OidToMonakoMapping". The root element is the registry's XML tag.
 */
package com.briberia.adapters.agent.snmp.parsers;

import com.briberia.adapters.agent.snmp.oidmapper.OidRegistryImpl;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.monako.data.bean.XmlParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javolution.xml.XMLBinding;
import javolution.xml.XMLObjectReader;
import javolution.xml.XMLObjectWriter;
import javolution.xml.stream.XMLStreamException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes and reads the mappings file: the static mappings of a registry under the root
 * {@link OidRegistryImpl#XML_TAG}, each an element "OidToMonakoMapping".
 */
public class MibKaleidoMappingsFastXmlConverter {

    private static final Log log = LogFactory.getLog(MibKaleidoMappingsFastXmlConverter.class);

    private static XMLBinding binding() {
        try {
            // The formats are those of the classes: load them.
            Class.forName(OidRegistryImpl.class.getName());
            Class.forName(OidToMonakoMapping.class.getName());
        } catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked IllegalStateException, so callers need not
            // declare it.
            throw new IllegalStateException(e);
        }
        XMLBinding binding = new XMLBinding();
        // Mapping elements are written and recognised under this short name in both directions.
        binding.setAlias(OidToMonakoMapping.class, "OidToMonakoMapping");
        return binding;
    }

    /** Writes the registry's mappings to the stream and closes it. */
    public void write(OidRegistryImpl registry, OutputStream out) throws FileNotFoundException {
        try {
            XMLObjectWriter writer = XMLObjectWriter.newInstance(out).setBinding(binding()).setIndentation("  ");
            writer.write(registry, OidRegistryImpl.XML_TAG, OidRegistryImpl.class);
            writer.close();
        } catch (XMLStreamException e) {
            log.error("cannot write the mappings", e);
            // Stream errors are logged and then rethrown unchecked, so a failed write is not
            // silently ignored.
            throw new IllegalStateException("cannot write the mappings", e);
        } finally {
            // The stream is closed after both success and failure; an IOException while closing is
            // only logged.
            try {
                out.close();
            } catch (IOException e) {
                log.warn("cannot close the mappings file", e);
            }
        }
    }

    /** A registry of the mappings of the stream. */
    public OidRegistryImpl read(InputStream in) throws XmlParserException {
        try {
            XMLObjectReader reader = XMLObjectReader.newInstance(in).setBinding(binding());
            // Reads the root element under the registry's tag as an OidRegistryImpl, including the
            // static mappings inside it.
            OidRegistryImpl registry = reader.read(OidRegistryImpl.XML_TAG, OidRegistryImpl.class);
            reader.close();
            return registry;
        } catch (XMLStreamException e) {
            // Stream errors become XmlParserException; OidMapperManager catches it, logs it and
            // falls back to an empty registry.
            throw new XmlParserException("cannot read the mappings: " + e.getMessage(), e);
        }
    }
}
