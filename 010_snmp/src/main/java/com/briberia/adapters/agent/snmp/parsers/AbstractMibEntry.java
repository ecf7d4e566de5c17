/*
 * Holds the name, OID and type of a MIB object; table columns are one kind of such entry. All
 * three are plain fields, set through setters after construction.
 */
package com.briberia.adapters.agent.snmp.parsers;

/**
 * An object of the MIB: its name, OID and type.
 */
public abstract class AbstractMibEntry {

    private String oid;
    private String name;
    private Type type;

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

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // A missing type prints as empty text instead of failing on null.
        return name + " " + oid + " " + (type == null ? "" : type.getName());
    }
}
