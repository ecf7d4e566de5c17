/*
 * Holds one OID's mapping to its data URI, MIB type, handler tag, handler argument and optional
 * notification; mappings files store these mappings. The URI is kept with a static DAQ prefix, and
 * each retreiveResolvedUri call rewrites it to the live DAQ system URI. That URI is fetched once
 * and kept in a shared static field until resetUriPrefix clears it. Mappings sort by numeric OID
 * order through StringOidComparator. The nested Javolution formats write each field as an
 * attribute, and the notification with its objects as child elements.
 */
package com.briberia.adapters.agent.snmp.oidmapper;

import com.briberia.adapters.agent.snmp.parsers.Notification;
import com.briberia.adapters.agent.snmp.parsers.NotificationObject;
import com.briberia.monako.daq.spi.DAQManager;

import javolution.xml.XMLFormat;
import javolution.xml.XMLSerializable;
import javolution.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;

/**
 * The mapping of an OID: the URI of its data, its MIB type, the tag of its handler with the
 * handler's argument, and the notification sent when the data changes.
 */
public class OidToMonakoMapping implements Comparable<OidToMonakoMapping>, XMLSerializable {

    private static final long serialVersionUID = 1L;

    /** The DAQ URI prefix that mapping files hold; replaced by the live DAQ system URI. */
    private static final String STATIC_URI_PREFIX = "miranda.monako.daq://local";

    /**
     * Numeric arc order, so compareTo places ".1.9" before ".1.10"; plain string order would put
     * them the other way round.
     */
    private static final StringOidComparator OID_ORDER = new StringOidComparator();

    /**
     * The live DAQ system URI, shared by all mappings. It is null until first read, after a failed
     * read, or after a reset, and is read and written only under the class lock.
     */
    private static String uriPrefix;

    private String oid;
    private String uri;
    private String mibType;
    private String handler;
    private String arg1;
    /**
     * Null when a change of the data sends no notification; toString and the XML writer then leave
     * it out.
     */
    private Notification notification;

    /**
     * An empty instance, whose fields are filled by the XML format's read.
     */
    public OidToMonakoMapping() {
    }

    public OidToMonakoMapping(String oid, String uri, String mibType, String handler, String arg1, Notification notif) {
        this.oid = oid;
        this.uri = uri;
        this.mibType = mibType;
        this.handler = handler;
        this.arg1 = arg1;
        this.notification = notif;
    }

    public String getOid() {
        return oid;
    }

    public String getUri() {
        return uri;
    }

    public String getMibType() {
        return mibType;
    }

    public String getHandler() {
        return handler;
    }

    public String getArg1() {
        return arg1;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The URI with its static DAQ prefix replaced by the live DAQ system URI (as is without a DAQ). */
    public String retreiveResolvedUri() {
        // Without a reachable DAQ the prefix is null, and the stored URI is returned unchanged.
        String prefix = getUriPrefix();
        return prefix == null ? uri : StringUtils.replaceOnce(uri, STATIC_URI_PREFIX, prefix);
    }

    private static synchronized String getUriPrefix() {
        if (uriPrefix == null) {
            // A failed lookup returns null without caching, so the next call tries again; a
            // successful one is kept until resetUriPrefix.
            try {
                uriPrefix = DAQManager.getDAQFactory().getDAQBridge().getSystemURI().toString();
            } catch (Exception e) {
                return null;
            }
        }
        return uriPrefix;
    }

    /** Forgets the live DAQ system URI, read again at the next use. */
    public static synchronized void resetUriPrefix() {
        // The next retreiveResolvedUri call fetches the DAQ system URI anew.
        uriPrefix = null;
    }

    public int compareTo(OidToMonakoMapping other) {
        // Only OIDs are compared, so two mappings of the same OID compare equal whatever their
        // URIs; equals is still Object's identity.
        return OID_ORDER.compare(oid, other.oid);
    }

    @Override
    public String toString() {
        return oid + " -> " + uri + " (" + mibType + ", " + handler + (arg1 == null ? "" : " " + arg1) + ")"
            + (notification == null ? "" : " notifies " + notification.getName());
    }

    /** Each field an attribute; the notification a child element with its objects. */
    protected static final XMLFormat<OidToMonakoMapping> XML = new XMLFormat<OidToMonakoMapping>(OidToMonakoMapping.class) {

        @Override
        public void write(OidToMonakoMapping m, OutputElement xml) throws XMLStreamException {
            xml.setAttribute("oid", m.oid);
            xml.setAttribute("uri", m.uri);
            xml.setAttribute("mibType", m.mibType);
            xml.setAttribute("handler", m.handler);
            xml.setAttribute("arg1", m.arg1);
            // The notification element is written only when present; read below then finds no such
            // element and leaves the field null.
            if (m.notification != null) {
                xml.add(m.notification, "notification", Notification.class);
            }
        }

        @Override
        public void read(InputElement xml, OidToMonakoMapping m) throws XMLStreamException {
            // Each missing attribute defaults to null.
            m.oid = xml.getAttribute("oid", (String) null);
            m.uri = xml.getAttribute("uri", (String) null);
            m.mibType = xml.getAttribute("mibType", (String) null);
            m.handler = xml.getAttribute("handler", (String) null);
            m.arg1 = xml.getAttribute("arg1", (String) null);
            m.notification = xml.get("notification", Notification.class);
        }
    };

    /**
     * Format of the notification element: its OID and name as attributes, then one "object" child
     * for each carried object, in list order.
     */
    static final XMLFormat<Notification> NOTIFICATION_XML = new XMLFormat<Notification>(Notification.class) {

        @Override
        public void write(Notification n, OutputElement xml) throws XMLStreamException {
            xml.setAttribute("oid", n.getOid());
            xml.setAttribute("name", n.getName());
            for (NotificationObject object : n.getNotificationObjects()) {
                xml.add(object, "object", NotificationObject.class);
            }
        }

        @Override
        public void read(InputElement xml, Notification n) throws XMLStreamException {
            n.setOid(xml.getAttribute("oid", (String) null));
            n.setName(xml.getAttribute("name", (String) null));
            // Reads "object" children until the element ends, appending each to the notification's
            // list in document order.
            while (xml.hasNext()) {
                n.addNotificationObject(xml.get("object", NotificationObject.class));
            }
        }
    };

    /**
     * Format of each carried object: its OID and name as attributes, with no children.
     */
    static final XMLFormat<NotificationObject> OBJECT_XML = new XMLFormat<NotificationObject>(NotificationObject.class) {

        @Override
        public void write(NotificationObject o, OutputElement xml) throws XMLStreamException {
            xml.setAttribute("oid", o.getOid());
            xml.setAttribute("name", o.getName());
        }

        @Override
        public void read(InputElement xml, NotificationObject o) throws XMLStreamException {
            o.setOid(xml.getAttribute("oid", (String) null));
            o.setName(xml.getAttribute("name", (String) null));
        }
    };
}
