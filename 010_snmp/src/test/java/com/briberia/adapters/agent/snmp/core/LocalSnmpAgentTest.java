/*
 * Starts one LocalSnmpAgent on UDP port 1161 for the whole class. An SNMP4J client on an ephemeral
 * loopback port sends v2c requests to it and queues every trap it receives. The client is
 * registered as a trap target before the agent starts, so the cold start trap is caught. Tests
 * publish DAQ statuses, edit trap settings through the agent's MBean proxy, and check the GET,
 * GETNEXT and GETBULK answers and the trap bindings. The agent, the trap queue and the stored
 * community are shared by all tests, so tests that change them undo the change in finally blocks.
 */
package com.briberia.adapters.agent.snmp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.agent.snmp.daq.DAQDataCacheImpl;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidRegistryImpl;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;

import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The agent as the start runs it (init with inputPort=1161), with an SNMP4J manager and trap
 * receiver on loopback.
 */
public class LocalSnmpAgentTest {

    private static final String DAQ = "miranda.monako.daq://local/data/master/";
    /**
     * Column prefix for the slot tests, with a column number and then an index appended: SLOT2 +
     * "2.2" is the card status cell for slot 1 and "2.3" is the one for slot 2, so the index is
     * the slot plus one.
     */
    private static final String SLOT2 = ".1.3.6.1.4.1.3872.21.4.1.1.";
    /**
     * Written without a leading dot because awaitTrap compares them with OID.toString, which
     * prints none.
     */
    private static final String COLD = "1.3.6.1.6.3.1.1.5.1";
    private static final String WARM = "1.3.6.1.6.3.1.1.5.2";
    private static final String CARD_TRAP = "1.3.6.1.4.1.3872.21.4.2.1";

    /**
     * The responder thread adds every trap here and awaitTrap drains it. Traps left by one test
     * stay queued for later tests, where awaitTrap skips those whose OID differs.
     */
    private static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
    private static LocalSnmpAgent agent;
    private static LocalSnmpAgentMBean mbean;
    private static Snmp snmp;
    private static int trapPort;
    private static PDU coldStart;
    private static DAQBridge daq;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the agent is created so it reads them. The post-reload delay is the same 100
        // that reload and jmxEditsTrapEnabledUrisAndTargets sleep after a warm start trap.
        System.setProperty("com.briberia.executive.machine.inetaddress", "127.0.0.1");
        System.setProperty("miranda.agent.snmp.traps.postReloadDelay", "100");
        // With a validity period of zero, reads should see the statuses a test has just published
        // rather than cached ones.
        DAQDataCacheImpl.setValidTimePeriodMS(0);
        // Port 0 lets the system choose a free port, which is read back after listen and
        // registered as the trap target.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        snmp = new Snmp(transport);
        // Only TRAP PDUs are kept, because answers to requests come back through the synchronous
        // send in request.
        snmp.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
                if (e.getPDU().getType() == PDU.TRAP) {
                    traps.add(e.getPDU());
                }
            }
        });
        transport.listen();
        trapPort = transport.getListenAddress().getPort();
        // Added before the agent starts so the cold start trap sent during init reaches the queue.
        assertNotNull(SnmpConfigurationManager.getInstance().addTrapTarget("127.0.0.1", trapPort));
        daq = DAQManager.getDAQFactory().getDAQBridge();
        agent = new LocalSnmpAgent();
        agent.init(Map.of("inputPort", "1161"));
        // Proxy on the platform MBean server through which the tests call the agent's JMX
        // operations.
        mbean = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
            new ObjectName(LocalSnmpAgentMBean.MBEAN_NAME), LocalSnmpAgentMBean.class);
        coldStart = awaitTrap(COLD);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Undoes the addTrapTarget in start so the configuration no longer lists this client's
        // ephemeral port.
        SnmpConfigurationManager.getInstance().removeTrapTarget("127.0.0.1", trapPort);
        agent.stop();
        snmp.close();
        // After a short pause, binding port 1161 on loopback throws if the agent still holds that
        // port, which fails the teardown.
        Thread.sleep(200);
        new DatagramSocket(1161, InetAddress.getLoopbackAddress()).close();
    }

    /**
     * Each poll waits only for the time left before the 5 s deadline, and traps with another OID
     * are dropped. Once the deadline passes, poll returns null, the loop ends and an
     * AssertionError is thrown.
     */
    private static PDU awaitTrap(String trapOid) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        PDU pdu;
        while ((pdu = traps.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (pdu.get(1).getVariable().toString().equals(trapOid)) {
                return pdu;
            }
        }
        throw new AssertionError("no trap " + trapOid);
    }

    /** The agent's community, as stored by the last run that set it. */
    private static String community() {
        return SnmpConfigurationManager.getInstance().getCommunity();
    }

    /**
     * Sends a v2c request whose bindings carry only OIDs, with a 1.5 s timeout and no retries. It
     * returns null when nothing answers, as with a wrong community.
     */
    private static PDU request(int type, String community, String... oids) throws Exception {
        PDU pdu = new PDU();
        pdu.setType(type);
        for (String oid : oids) {
            pdu.add(new VariableBinding(new OID(oid)));
        }
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/1161"),
            new OctetString(community));
        target.setVersion(SnmpConstants.version2c);
        target.setTimeout(1500);
        target.setRetries(0);
        return snmp.send(pdu, target).getResponse();
    }

    private static void publish(String uri, int state) {
        daq.publish(new Status(DAQ + uri, null, state), null);
    }

    /** Reloads the trap-enabled URIs and waits until data traps flow again. */
    private static void reload() throws Exception {
        mbean.reloadTrapEnabledSettings();
        awaitTrap(WARM);
        // Sleeps the same 100 that start sets as postReloadDelay.
        Thread.sleep(100);
    }

    @Test
    public void getAnswersFromTheDaqOnlyToTheCommunity() throws Exception {
        publish("0/card#fan1_OK", 10);
        publish("0/card#fan2_OK", 30);
        // With fan1 at 10 and fan2 at 30, the fans status reads as error, the worst of the two.
        // The unmapped second OID gets noSuchInstance while the error status stays 0.
        PDU response = request(PDU.GET, community(), ".1.3.6.1.4.1.3872.21.3.1.0", ".1.3.6.1.4.1.3872.21.99.0");
        assertEquals(PDU.RESPONSE, response.getType());
        assertEquals(MibStatus.GSM_STATUS_ERROR.getVarObject(), response.get(0).getVariable().toInt());
        assertEquals(Null.noSuchInstance, response.get(1).getVariable());
        assertEquals(0, response.getErrorStatus());

        // A request with an unknown community gets no answer, so request returns null.
        assertNull(request(PDU.GET, "not-" + UUID.randomUUID(), ".1.3.6.1.4.1.3872.21.3.1.0"));
    }

    @Test
    public void getOfAPresentSlotsCardStatusIsNormal() throws Exception {
        assertEquals(1, request(PDU.GET, community(), SLOT2 + "2.4").get(0).getVariable().toInt());
    }

    @Test
    public void getErrorIndexCountsBindingsFromOne() throws Exception {
        // The trap's friendly name has no value outside a trap.
        PDU response = request(PDU.GET, community(), ".1.3.6.1.2.1.1.3.0", ".1.3.6.1.4.1.3872.21.8.1.0");
        // The first binding is answered, and the error index 2 points at the second binding
        // because indexes count from 1.
        assertEquals(PDU.genErr, response.getErrorStatus());
        assertEquals(2, response.getErrorIndex());
    }

    @Test
    public void getNextWalksTheRegistryAndTheTablesInOrder() throws Exception {
        // A virtual alarm bean gives the walk a table row; it is deleted in finally.
        VirtualAlarmBean alarm = new VirtualAlarmBean();
        alarm.setUUID(UUID.randomUUID().toString());
        BeanDAO<VirtualAlarmBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);
        dao.create(alarm);
        try {
            List<String> walked = new ArrayList<String>();
            String oid = ".1.3.6.1.2.1.1.3";
            PDU response;
            // Stops at endOfMibView. Each step must move strictly forward, which also keeps a
            // looping agent from walking forever.
            while (!(response = request(PDU.GETNEXT, community(), oid)).get(0).getVariable().equals(Null.endOfMibView)) {
                // OID.toString has no leading dot, so one is added to match the expected strings.
                String next = "." + response.get(0).getOid();
                assertTrue(next + " after " + oid, new OID(next).compareTo(new OID(oid)) > 0);
                walked.add(next);
                oid = next;
            }
            assertEquals(".1.3.6.1.2.1.1.3.0", walked.get(0));
            assertTrue(walked.contains(".1.3.6.1.4.1.3872.21.2.8.1.2.1"));
            assertTrue(walked.contains(".1.3.6.1.4.1.3872.21.6.2.1.5.1"));
            assertTrue(walked.contains(SLOT2 + "3.4"));
            assertEquals(".1.3.6.1.4.1.3872.21.8.2.0", walked.get(walked.size() - 1));
        } finally {
            dao.delete(alarm.getUUID());
        }
    }

    @Test
    public void getNextOfATableEntryGivesItsFirstCell() throws Exception {
        // GETNEXT of the entry OID itself lands on the first column's first row.
        assertEquals(new OID(".1.3.6.1.4.1.3872.21.2.8.1.1.1"),
            request(PDU.GETNEXT, community(), ".1.3.6.1.4.1.3872.21.2.8.1").get(0).getOid());
    }

    @Test
    public void getBulkAnswersTheNextOids() throws Exception {
        PDU response = request(PDU.GETBULK, community(), ".1.3.6.1.2.1.1.3");
        assertEquals(0, response.getErrorStatus());
        assertEquals(new OID(".1.3.6.1.2.1.1.3.0"), response.get(0).getOid());
    }

    @Test
    public void startupTrapsAreColdThenWarm() throws Exception {
        // The first binding of a trap is the uptime, which reads 0 in the cold start trap.
        assertEquals(0, coldStart.get(0).getVariable().toLong());
        // reload throws unless a warm start trap follows the reload.
        reload();
    }

    @Test
    public void changeOfATrapEnabledUriSendsItsTrap() throws Exception {
        // Published before the URI is trap-enabled, so the trap's card status has a value to
        // carry.
        publish("1/card#normalSafeMode", 10);
        assertTrue(mbean.addTrapEnabledTransient(DAQ + "1#cardPresent"));
        try {
            daq.publish(new Status(DAQ + "1#cardPresent", daq.getSlotData(2), 10), null);
            PDU trap = awaitTrap(CARD_TRAP);
            // Expected bindings: 0 is the uptime, 2 the slot 1 URI, 3 the value 1, and 4 the card
            // status OID at index 2, which is slot 1 plus one.
            assertEquals(new OID(".1.3.6.1.2.1.1.3.0"), trap.get(0).getOid());
            assertEquals(DAQ + "1", trap.get(2).getVariable().toString());
            assertEquals(1, trap.get(3).getVariable().toInt());
            assertEquals(new OID(SLOT2 + "2.2"), trap.get(4).getOid());
        } finally {
            // Removal has to return true, which also proves the transient add took effect, and it
            // restores the shared agent.
            assertTrue(mbean.removeTrapEnabledTransient(DAQ + "1#cardPresent"));
        }
    }

    @Test
    public void changeOfAFanStatusSendsItsTrap() throws Exception {
        // Sets a baseline before enabling the URI, so the later publish of 30 is a change that
        // triggers the trap.
        publish("0/card#fan3_OK", 10);
        assertTrue(mbean.addTrapEnabledTransient(DAQ + "0/card#fan3_OK"));
        try {
            publish("0/card#fan3_OK", 30);
            assertEquals(new OID(".1.3.6.1.4.1.3872.21.3.1.0"), awaitTrap("1.3.6.1.4.1.3872.21.3.4.1").get(4).getOid());
        } finally {
            assertTrue(mbean.removeTrapEnabledTransient(DAQ + "0/card#fan3_OK"));
        }
    }

    @Test
    public void alarmChangeOfAVirtualAlarmSendsItsTrap() throws Exception {
        VirtualAlarmBean bean = new VirtualAlarmBean();
        bean.setUUID(UUID.randomUUID().toString());
        bean.setFriendlyName("Studio A");
        BeanDAO<VirtualAlarmBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);
        dao.create(bean);
        try {
            // An alarm on virtualAlarm:<uuid> should come out as a trap carrying the bean's
            // friendly name.
            AlarmImpl alarm = new AlarmImpl(new AlarmDescriptorImpl(new URI("virtualAlarm:" + bean.getUUID()), "a",
                null, null, null, 0), (byte) 10, (byte) 0x0C, System.currentTimeMillis());
            GSMServer.getInstance().dispatchAlarms(new Alarm[] {alarm}, null);
            PDU trap = awaitTrap("1.3.6.1.4.1.3872.21.6.3.1");
            assertEquals("Studio A", trap.get(2).getVariable().toString());
            assertEquals(MibStatus.GSM_STATUS_ERROR.getVarObject(), trap.get(3).getVariable().toInt());
            assertEquals(7, trap.size());
        } finally {
            dao.delete(bean.getUUID());
        }
    }

    @Test
    public void jmxEditsTrapEnabledUrisAndTargets() throws Exception {
        // A random fragment keeps the URI distinct from anything configured by earlier runs.
        String fragment = "#t" + UUID.randomUUID();
        String uri = DAQ + "3" + fragment;
        // Adding a URI reloads the trap settings, so the test waits for the warm start trap and
        // then the delay.
        assertTrue(mbean.addTrapEnabled(uri));
        awaitTrap(WARM);
        Thread.sleep(100);
        assertTrue(SnmpConfigurationManager.getInstance().getTrapEnabledBindings().toString().contains(fragment));
        assertTrue(mbean.removeTrapEnabled(uri));
        awaitTrap(WARM);
        Thread.sleep(100);
        assertFalse(SnmpConfigurationManager.getInstance().getTrapEnabledBindings().toString().contains(fragment));
        // A second removal returns false because the URI is already gone.
        assertFalse(mbean.removeTrapEnabled(uri));

        assertTrue(mbean.addTrapTarget("127.0.0.2", trapPort));
        assertTrue(mbean.getTrapTargetList().contains("127.0.0.2:" + trapPort));
        assertTrue(mbean.removeTrapTarget("127.0.0.2", trapPort));
        assertFalse(mbean.removeTrapTarget("127.0.0.2", trapPort));
    }

    @Test
    public void jmxGeneratesTrapsEvenWithoutATrapObjectMapping() throws Exception {
        OidRegistryImpl registry = (OidRegistryImpl) OidMapperManager.getInstance();
        // Removes the trap's friendly name object; it is restored in finally so later tests see
        // the registry unchanged.
        OidToMonakoMapping name = registry.removeMapping(".1.3.6.1.4.1.3872.21.8.1.0");
        try {
            mbean.generateTrap(DAQ + "2#cardPresent");
            PDU trap = awaitTrap(CARD_TRAP);
            // Without the name object the trap has 4 bindings instead of 5, so the card status,
            // slot 2 at index 3, moves to position 3.
            assertEquals(4, trap.size());
            assertEquals(new OID(SLOT2 + "2.3"), trap.get(3).getOid());
        } finally {
            registry.addMapping(name);
        }
    }

    @Test
    public void jmxGetsAndSetsValuesAndTheCommunity() throws Exception {
        assertEquals(2, mbean.snmpGet(SLOT2 + "1.2"));
        // Writes column 3 of index 4 and reads it back, once with each of the two values.
        mbean.snmpSet(SLOT2 + "3.4", "1", (byte) 2);
        assertEquals(1, mbean.snmpGet(SLOT2 + "3.4"));
        mbean.snmpSet(SLOT2 + "3.4", "2", (byte) 2);
        assertEquals(2, mbean.snmpGet(SLOT2 + "3.4"));

        String before = mbean.getCommunity();
        String community = "c" + UUID.randomUUID();
        // A random community must be answered. The earlier one is restored in finally because the
        // community is stored beyond this run.
        mbean.setCommunity(community);
        try {
            assertEquals(community, mbean.getCommunity());
            assertNotNull(request(PDU.GET, community, SLOT2 + "1.1"));
        } finally {
            mbean.setCommunity(before);
        }
    }
}
