package com.briberia.adapters.agent.snmp.oidmapper;

/**
 * A mapping made for one request or trap, with the object it is about (e.g. the alarm).
 */
public interface CustomMapping {

    Object getSubject();
}
