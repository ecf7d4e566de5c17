/*
 * Serves a table's index column by returning the row number, which is the last arc of the
 * requested OID, as an SnmpInt.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * The index column of a table: the row of the cell.
 */
public class TableIndexHandler extends AbstractHandler {

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        try {
            // For example, "<entry>.1.3" gives 3; a non-numeric last arc throws
            // NumberFormatException, which is turned into SnmpException.
            return new SnmpInt(HandlerUtils.getTableRow(oid.toString()));
        } catch (RuntimeException e) {
            throw new SnmpException("no row in " + oid);
        }
    }
}
