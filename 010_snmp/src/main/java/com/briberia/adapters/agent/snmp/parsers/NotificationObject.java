/*
 * Names one object carried by a notification by its OID and name. With the no-arg constructor both
 * start null and are set through the setters, as the XML reader does.
 */
package com.briberia.adapters.agent.snmp.parsers;

/**
 * An object carried by a notification.
 */
public class NotificationObject {

    private String oid;
    private String name;

    public NotificationObject() {
    }

    public NotificationObject(String oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Prints as "name oid", the form each object takes inside a Notification's toString.
        return name + " " + oid;
    }
}
