/*
 * Reads values the way the agent does but without SNMP. The OID is looked up in the
 * OidMapperManager registry, and the handler named by the mapping computes the value from DAQ
 * statuses published just before. Zero cache validity is set once for the class so that each read
 * sees the latest publish. Assertions compare MibStatus constants, mostly by identity.
 */
package com.briberia.adapters.agent.snmp.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.briberia.adapters.agent.snmp.core.MibStatus;
import com.briberia.adapters.agent.snmp.daq.DAQDataCacheImpl;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperRegistry;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Status;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The status handlers, through the registry of the mappings file made by the build (frame model 2).
 */
public class StatusHandlersTest {

    private static final String DAQ = "miranda.monako.daq://local/data/master/";

    @BeforeClass
    public static void noCache() {
        DAQDataCacheImpl.setValidTimePeriodMS(0);
    }

    private static void publish(String uri, int state) throws Exception {
        DAQManager.getDAQFactory().getDAQBridge().publish(new Status(DAQ + uri, null, state), null);
    }

    /**
     * Throws NullPointerException if the OID has no mapping, since the lookup result is used
     * directly.
     */
    private static SnmpVar get(String oid) throws Exception {
        OidMapperRegistry registry = OidMapperManager.getInstance();
        OidToMonakoMapping mapping = registry.getMappingFromOid(oid, null);
        return registry.getHandler(mapping.getHandler()).getValue(mapping, new SnmpOID(oid));
    }

    @Test
    public void cardStatusIsDisabledWithoutCardElseItsSafeMode() throws Exception {
        // Index 4 is the card status of slot 3, whose cardPresent and normalSafeMode statuses are
        // published below.
        String oid = ".1.3.6.1.4.1.3872.21.4.1.1.2.4";
        publish("3#cardPresent", 0);
        // With cardPresent at 0 the status is disabled, whatever the safe mode status is.
        assertSame(MibStatus.GSM_STATUS_DISABLED, get(oid));
        publish("3#cardPresent", 10);
        publish("3/card#normalSafeMode", 10);
        // Once the card is present, the status follows normalSafeMode: 10 reads as normal and 20
        // as error.
        assertSame(MibStatus.GSM_STATUS_NORMAL, get(oid));
        publish("3/card#normalSafeMode", 20);
        assertSame(MibStatus.GSM_STATUS_ERROR, get(oid));
    }

    @Test
    public void multiUriStatusIsTheWorstOfThoseReported() throws Exception {
        String fans = ".1.3.6.1.4.1.3872.21.3.1.0";
        // The fans status reads disabled before any fan status is published in this test.
        assertSame(MibStatus.GSM_STATUS_DISABLED, get(fans));
        publish("0/card#fan1_OK", 10);
        // fan1 at 10 and fan3 at 0 on another slot together read as normal, so a 0 does not count
        // as a fault.
        publish("9/card#fan3_OK", 0);
        assertSame(MibStatus.GSM_STATUS_NORMAL, get(fans));
        publish("16/card#fan6_OK", 25);
        // One fan at 25 on slot 16 turns the whole fans status to error, because the worst
        // reported status wins.
        assertSame(MibStatus.GSM_STATUS_ERROR, get(fans));

        publish("0/card#PSU_B_OK", 10);
        assertSame(MibStatus.GSM_STATUS_NORMAL, get(".1.3.6.1.4.1.3872.21.3.2.0"));
        publish("12/card#duplicateIP", 30);
        assertEquals(MibStatus.GSM_STATUS_ERROR, get(".1.3.6.1.4.1.3872.21.3.3.0"));
    }
}
