/*
 * Finds the trap target for a table cell by taking the row index from the OID and looking it up in
 * the current target list.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.briberia.adapters.agent.snmp.core.SnmpConfigurationManager;
import com.briberia.monako.data.bean.snmp.SnmpTrapTargetBean;

import java.util.List;

/**
 * A column of the trap target table: the target of the cell's row.
 */
public abstract class AbstractTrapTargetHandler extends AbstractHandler {

    protected SnmpTrapTargetBean getTarget(SnmpOID oid) throws SnmpException {
        List<SnmpTrapTargetBean> targets = SnmpConfigurationManager.getInstance().getTrapTargetList();
        int row = HandlerUtils.getTableRow(oid.toString());
        // Rows count from 1, so row 1 is element 0; with two targets, rows 0 and 3 are rejected.
        if (row < 1 || row > targets.size()) {
            throw new SnmpException("no trap target " + row);
        }
        return targets.get(row - 1);
    }
}
