/*
 * Holds a MIB table's name and its columns in the order they were added, and prints as its name.
 */
package com.briberia.adapters.agent.snmp.parsers;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of the MIB and its columns.
 */
public class Table {

    private String name;
    private final List<Column> columns = new ArrayList<Column>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the table's own list rather than a copy, so changes made through it change the
     * table.
     */
    public List getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    @Override
    public String toString() {
        return name;
    }
}
