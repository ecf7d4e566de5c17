/*
 * Describes a MIB notification by OID and name, together with the ordered list of objects it
 * carries. The list starts empty and grows through addNotificationObject, as the XML reader does,
 * or is replaced whole by the setter.
 */
package com.briberia.adapters.agent.snmp.parsers;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification (trap) of the MIB and the objects it carries.
 */
public class Notification {

    private String oid;
    private String name;
    private List<NotificationObject> notificationObjects = new ArrayList<NotificationObject>();

    public Notification() {
    }

    public Notification(String oid, String name) {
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

    public List<NotificationObject> getNotificationObjects() {
        // Returns the list itself, so a caller's changes alter this notification.
        return notificationObjects;
    }

    public void setNotificationObjects(List<NotificationObject> notificationObjects) {
        // Keeps the caller's list as given; later adds go into that same list.
        this.notificationObjects = notificationObjects;
    }

    public void addNotificationObject(NotificationObject object) {
        notificationObjects.add(object);
    }

    @Override
    public String toString() {
        return name + " " + oid + " " + notificationObjects;
    }
}
