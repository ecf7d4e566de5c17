/*
 * Orders dotted OID strings by comparing their arcs as numbers from the left. When one OID is a
 * prefix of the other, the shorter comes first, so a node sorts before the nodes below it.
 */
package com.briberia.adapters.agent.snmp.oidmapper;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders dotted OIDs (".1.3.6...") arc by arc by number, an OID before those below it.
 */
public class StringOidComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    public int compare(String a, String b) {
        String[] x = arcs(a);
        String[] y = arcs(b);
        for (int i = 0; i < x.length && i < y.length; i++) {
            // Arcs are parsed as long, so a non-numeric arc throws NumberFormatException. For
            // example, ".1.3.6" against ".1.3.10" compares 6 with 10 and returns negative.
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    private static String[] arcs(String oid) {
        // A leading dot is ignored, so ".1.3" and "1.3" compare equal. An empty OID has no arcs
        // and sorts before every other.
        String s = oid.startsWith(".") ? oid.substring(1) : oid;
        return s.isEmpty() ? new String[0] : s.split("\\.");
    }
}
