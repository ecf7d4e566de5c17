package com.briberia.adapters.agent.snmp.oidmapper;

/**
 * A table of OIDs "<entry>.<column>.<row>", walked column by column.
 */
public abstract class AbstractDynamicOidMapper implements DynamicOidMapper {

    private static final StringOidComparator OID_ORDER = new StringOidComparator();

    /** The OID of the table's entry. */
    protected abstract String getEntryOid();

    /** The cell after column col, row row (0 for none). */
    protected abstract String doGetNextOid(int col, int row);

    public String getNextDynamicOid(String oid) {
        String entry = getEntryOid();
        if (!oid.startsWith(entry + ".")) {
            return OID_ORDER.compare(oid, entry) <= 0 ? doGetNextOid(0, 0) : null;
        }
        String[] arcs = oid.substring(entry.length() + 1).split("\\.");
        int col = arcs.length > 0 && !arcs[0].isEmpty() ? Integer.parseInt(arcs[0]) : 0;
        int row = arcs.length > 1 ? Integer.parseInt(arcs[1]) : 0;
        return doGetNextOid(col, row);
    }

    /** The cell after (col, row) in a table of colCount columns and rowCount rows, or null after the last. */
    protected String getNextCellOid(int col, int row, int colCount, int rowCount) {
        if (rowCount < 1 || col > colCount) {
            return null;
        }
        if (col < 1) {
            return cell(1, 1);
        }
        if (row < rowCount) {
            return cell(col, row + 1);
        }
        return col < colCount ? cell(col + 1, 1) : null;
    }

    private String cell(int col, int row) {
        return getEntryOid() + "." + col + "." + row;
    }

    /** A URI for a column of the table, which has no data of the DAQ. */
    protected String buildEntryUri(String name) {
        return "snmp:" + getEntryOid() + "/" + name;
    }
}
