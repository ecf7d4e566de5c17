/*
 * Builds a StatusConfigBean from an XML stream using the JDK DOM parser, with one StatusInfoBean
 * per status element. The stream is closed whether or not parsing succeeds.
 */
package com.briberia.adapters.agent.densite.status.parser;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the status mapping: a root element holding one <code>status</code> element per entry,
 * with the attributes id, count, type, severity, cardId, fragment, fragment2, report and enable.
 */
public class StatusConfigBeanFastXmlConverter {

    public StatusConfigBean parse(InputStream in) throws Exception {
        if (in == null) {
            throw new IllegalArgumentException("no status mapping resource");
        }
        StatusConfigBean config = new StatusConfigBean();
        try {
            // getElementsByTagName finds status elements at any depth, in document order.
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("status");
            for (int i = 0; i < entries.getLength(); i++) {
                Element e = (Element) entries.item(i);
                StatusInfoBean info = new StatusInfoBean();
                // Integer.decode accepts decimal or 0x-prefixed hex. A missing id reads as the
                // empty string and throws NumberFormatException.
                info.setId(Integer.decode(e.getAttribute("id")));
                // Without a count attribute, the bean keeps its default of 1.
                if (e.hasAttribute("count")) {
                    info.setCount(Integer.parseInt(e.getAttribute("count")));
                }
                // getAttribute returns absent attributes as empty strings, not null.
                info.setType(e.getAttribute("type"));
                info.setSeverity(e.getAttribute("severity"));
                info.setCardId(e.getAttribute("cardId"));
                info.setFragment(e.getAttribute("fragment"));
                info.setFragment2(e.getAttribute("fragment2"));
                // Only "true", in any case, gives true; an absent attribute gives false.
                info.setReport(Boolean.parseBoolean(e.getAttribute("report")));
                info.setEnable(Boolean.parseBoolean(e.getAttribute("enable")));
                // Entries are keyed by id, so a later element with the same id replaces the
                // earlier one.
                config.addStatusInfo(info);
            }
        } finally {
            in.close();
        }
        return config;
    }
}
