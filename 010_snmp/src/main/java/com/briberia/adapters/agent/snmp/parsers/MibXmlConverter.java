package com.briberia.adapters.agent.snmp.parsers;

/**
 * Reads a MIB in the XML form of smidump (see {@link MibParser}).
 */
public class MibXmlConverter extends MibParser {
}
