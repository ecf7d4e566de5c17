package com.briberia.adapters.agent.snmp.parsers;

/**
 * A scalar object of the MIB.
 */
public class Scalar extends AbstractMibEntry {
}
