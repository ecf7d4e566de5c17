/*
 * Pairs each standard trap with its SNMPv2 notification OID and its SNMPv1 generic trap number, so
 * one constant can produce either form of the trap.
 */
package com.briberia.adapters.agent.snmp.common;

/**
 * The standard (generic) traps of SNMPv2-MIB with their SNMPv1 generic trap type.
 */
public enum StandardTrapDef {

    COLD_START(".1.3.6.1.6.3.1.1.5.1", 0),
    WARM_START(".1.3.6.1.6.3.1.1.5.2", 1),
    LINK_DOWN(".1.3.6.1.6.3.1.1.5.3", 2),
    LINK_UP(".1.3.6.1.6.3.1.1.5.4", 3),
    AUTHENTICATION_FAILURE(".1.3.6.1.6.3.1.1.5.5", 4),
    EGP_NEIGHBOR_LOSS(".1.3.6.1.6.3.1.1.5.6", 5);

    private final String oid;
    /**
     * SNMPv1 generic trap number, which here equals the constant's position in declaration order.
     */
    private final int type;

    StandardTrapDef(String oid, int type) {
        this.oid = oid;
        this.type = type;
    }

    public String getOid() {
        return oid;
    }

    public int getType() {
        return type;
    }
}
