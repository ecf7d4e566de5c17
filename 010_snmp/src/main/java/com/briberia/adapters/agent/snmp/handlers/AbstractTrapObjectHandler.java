package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.KxNotificationHandler;
import com.briberia.adapters.agent.snmp.core.KxOidRequestHandler;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * A trap object that answers for the mapping that raised the trap (its source), set on the
 * sending thread just before the value is asked; without a source there is no value.
 */
public abstract class AbstractTrapObjectHandler extends AbstractHandler implements KxNotificationHandler {

    private final ThreadLocal<OidToMonakoMapping> source = new ThreadLocal<OidToMonakoMapping>();

    public void setSource(OidToMonakoMapping mapping) {
        source.set(mapping);
    }

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        OidToMonakoMapping from = source.get();
        source.remove();
        if (from == null) {
            throw new SnmpException("no trap source for " + oid);
        }
        return getValue(from);
    }

    /** The value for the source mapping. */
    protected abstract SnmpVar getValue(OidToMonakoMapping source) throws SnmpException;

    /** The value of the source mapping, from its own handler. */
    protected static SnmpVar getSourceValue(OidToMonakoMapping source) throws SnmpException {
        KxOidRequestHandler handler = OidMapperManager.getInstance().getHandler(source.getHandler());
        if (handler == null) {
            throw new SnmpException("no handler for " + source);
        }
        return handler.getValue(source, new SnmpOID(source.getOid()));
    }
}
