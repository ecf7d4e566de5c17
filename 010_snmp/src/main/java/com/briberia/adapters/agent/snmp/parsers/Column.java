package com.briberia.adapters.agent.snmp.parsers;

/**
 * A column of a table of the MIB.
 */
public class Column extends AbstractMibEntry {
}
