/*
 * Maps a TrapEnabled column to the trap state of another mapping's data. The mapping's first
 * argument is an OID: getTarget looks up that OID's mapping in the registry, and its resolved URI
 * is what reads compare and writes store. A read resolves that URI and scans the configuration's
 * trap-enabled bindings, resolving each in the same way. A write creates, updates or deletes an
 * SnmpTrapEnabledBean through the bean DAO.
 */
package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.MibStatus;
import com.briberia.adapters.agent.snmp.core.SnmpConfigurationManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.snmp.SnmpTrapEnabledBean;

import java.net.URI;

/**
 * The "...TrapEnabled" columns (MTOnOffStatus): on while the URI of the column whose OID is the
 * argument is bound for data traps; set, it stores or deletes that URI as trap-enabled.
 */
public class TrapEnableHandler extends AbstractHandler {

    /**
     * One resolver per handler, used by reads for both the target URI and each binding, so both
     * sides of the comparison pass through the same resolution.
     */
    private final UriResolver resolver = new UriResolver();

    private static OidToMonakoMapping getTarget(OidToMonakoMapping mapping) throws SnmpException {
        // The lookup passes no subject. A missing target mapping ends both get and set with
        // SnmpException before any other work is done.
        OidToMonakoMapping target = OidMapperManager.getInstance().getMappingFromOid(mapping.getArg1(), null);
        if (target == null) {
            throw new SnmpException("no mapping for " + mapping.getArg1());
        }
        return target;
    }

    public SnmpVar getValue(OidToMonakoMapping mapping, SnmpOID oid) throws SnmpException {
        OidToMonakoMapping target = getTarget(mapping);
        try {
            // A malformed URI or a resolver failure is caught below and reported as SnmpException
            // naming the unresolved URI.
            URINode uri = resolver.getResolvedURI(new URI(target.retreiveResolvedUri()));
            for (URINode bound : SnmpConfigurationManager.getInstance().getTrapEnabledBindings()) {
                // The first binding equal to the target returns MT_ON; if none match, the loop
                // falls through to MT_OFF.
                if (resolver.getResolvedURI(bound.toURI()).equals(uri)) {
                    return MibStatus.MT_ON;
                }
            }
        } catch (Exception e) {
            throw new SnmpException("cannot resolve " + target.getUri() + ": " + e);
        }
        return MibStatus.MT_OFF;
    }

    /** on stores the URI as trap-enabled, off deletes it; the agent binds through its DAO listener. */
    public void setValue(OidToMonakoMapping mapping, SnmpOID oid, SnmpVar value) throws SnmpException {
        // A null value gives a null state, which matches neither on nor off and is therefore
        // rejected below.
        Object state = value == null ? null : value.getVarObject();
        SnmpTrapEnabledBean bean = new SnmpTrapEnabledBean();
        // Only the URI is set; the exists, update and delete calls below all key on
        // bean.getUUID().
        bean.setUri(URITreeNode.create(getTarget(mapping).retreiveResolvedUri()));
        BeanDAO dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);
        try {
            // Setting on twice is allowed: an existing record is updated rather than created
            // again.
            if (MibStatus.MT_ON.getVarObject().equals(state)) {
                if (dao.exists(bean.getUUID())) {
                    dao.update(bean);
                } else {
                    dao.create(bean);
                }
            } else if (MibStatus.MT_OFF.getVarObject().equals(state)) {
                dao.delete(bean.getUUID());
            } else {
                // Values are compared by their var objects with those of MT_ON and MT_OFF, so only
                // those two are accepted. This SnmpException is not caught by the catch below.
                throw new SnmpException("not on(1) or off(2): " + value);
            }
        } catch (RuntimeException | NotFoundException e) {
            // NotFoundException and runtime failures from the DAO calls both become SnmpException
            // naming the stored URI.
            throw new SnmpException("cannot store " + bean.getUri() + ": " + e);
        }
    }

    /**
     * The fixed tag this handler reports for itself.
     */
    public String getTag() {
        return "trapEnableHandler";
    }
}
