package com.briberia.adapters.agent.snmp.handlers;

/**
 * Cells of table OIDs "<entry>.<column>.<row>".
 */
public final class HandlerUtils {

    private HandlerUtils() {
    }

    /** The column: the arc before the last. */
    public static int getTableColumn(String oid) {
        String[] arcs = oid.split("\\.");
        return Integer.parseInt(arcs[arcs.length - 2]);
    }

    /** The row: the last arc. */
    public static int getTableRow(String oid) {
        String[] arcs = oid.split("\\.");
        return Integer.parseInt(arcs[arcs.length - 1]);
    }
}
