package com.briberia.adapters.agent.snmp.parsers;

/**
 * The type of a MIB object, by name.
 */
public class Type {

    private String name;

    public Type() {
    }

    public Type(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
