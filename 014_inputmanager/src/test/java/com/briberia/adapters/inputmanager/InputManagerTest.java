/*
 * Starts the router agent and the input manager server once per class, using the shipped settings
 * pointed at the test database. A single test then runs scenarios in order, each depending on the
 * state the last one left: routing, priority takeover, outside switching, a lock, a disabled level
 * and an agent restart. Recorder destinations queue their callbacks as strings, and the server is
 * read through a JMX proxy.
 */
package com.briberia.adapters.inputmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.agent.router.RouterAgent;
import com.briberia.adapters.agent.router.RouterTestDatabase;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.agent.spi.TestLaunch;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.adapters.inputmanager.remote.InputManagerServerMBean;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.routers.common.service.LogicalRouterImpl;
import com.briberia.monako.dao.DAOManager;
import com.briberia.icontrol.routers.common.service.RouterManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as it starts: the router agent with router R1 (level 0; outputs 0 and 1 cabled to the
 * frame inputs av1 and av2 in the system graph) and the input manager; destinations ask through the
 * client of the agents.
 */
public class InputManagerTest {

    /**
     * The card prefix of the frame inputs; for example CARD + "/av1" is input av1.
     */
    static final String CARD = "miranda.monako.daq://local/data/master/1/card";

    static AgentLauncher launcher;
    static LogicalRouterImpl router;
    static InputManagerServerMBean server;

    /**
     * A destination asking for one source of R1 level 0, at a fixed priority, that records each
     * callback it receives.
     */
    static class Recorder extends KXDestination {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final Priority priority;

        Recorder(int source, Priority priority) throws Exception {
            this.priority = priority;
            setRequestedRouterUri("agent.9000://local/R1/level0/source" + source + "/video1");
        }

        public Priority getPriority() {
            return priority;
        }

        public void onInputAssigned(String requestedURI, String resolvedURI) {
            // Drops CARD and the following "/": CARD + "/av2" is recorded as "assigned av2".
            events.add("assigned " + resolvedURI.substring(CARD.length() + 1));
        }

        public void onInputUnassigned(String requestedURI) {
            events.add("unassigned");
        }

        public void onError(ErrorStatus errorStatus) {
            events.add(errorStatus.toString());
        }

        String next() throws InterruptedException {
            // Returns "nothing" after 15 s of silence, so a missing event shows up as an
            // assertEquals mismatch instead of a hang.
            String event = events.poll(15, TimeUnit.SECONDS);
            return event == null ? "nothing" : event;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // the shipped settings, on a database schema of this test (the router agent's keys are fixed)
        RouterTestDatabase.use();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("conf/system.properties")) {
            settings.load(in);
        }
        // The database URL comes from this JVM's system property and replaces the one in the
        // shipped file.
        settings.setProperty(DAOManager.URL_PROPERTY, System.getProperty(DAOManager.URL_PROPERTY));
        // Shortens the pause between reconnection attempts so recovery after the agent restart
        // fits within the waits below.
        settings.setProperty("com.briberia.adapters.inputmanager.reconnectDelay", "300");
        // SocketManager reads its settings once, so they must be in the system properties before
        // it is first used.
        System.getProperties().putAll(settings);
        RouterTestDatabase.saveRouterR1(CARD, 2);

        Path conf = Files.createTempDirectory("conf");
        // The agents read their settings from this temporary conf directory.
        try (OutputStream out = new FileOutputStream(conf.resolve("system.properties").toFile())) {
            settings.store(out, null);
        }
        launcher = TestLaunch.startAgents(conf, RouterAgent.class.getName(), "com.briberia.adapters.inputmanager.remote.InputManagerServer");
        // The R1 object in this JVM, used to read and set crosspoints directly.
        router = (LogicalRouterImpl) RouterManager.getInstance().getLogicalRouter("R1");
        server = JMX.newMBeanProxy(JMXConnectorFactory.connect(MBeanUtils.getURL("127.0.0.1", "8084")).getMBeanServerConnection(),
                new ObjectName(InputManagerServerMBean.MBEAN_NAME), InputManagerServerMBean.class);
    }

    @AfterClass
    public static void stop() {
        // Stops every agent that start() launched.
        launcher.shutdown();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, and does not fail on its own; a later assertion
     * fails if the status never appears.
     */
    static void waitForRouter(String status) throws InterruptedException {
        for (int i = 0; i < 100 && !server.debugGetRoutersStatus().startsWith("R1: " + status); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void routesRequestedSourcesAndFollowsTheRouter() throws Exception {
        waitForRouter("Connected LevelStates=[true]");
        // a destination gets the frame input cabled to the router output its source is set on
        Recorder first = new Recorder(3, Priority.NORMAL);
        InputManagerClient.getInstance().addDestination(first);
        assertEquals("assigned av1", first.next());
        // Output 0, which is cabled to av1, now carries source 3 on level 0.
        assertEquals(3, router.getCrosspointStatus(0)[0]);
        assertTrue(server.isInputAssigned(CARD + "/av1"));
        assertTrue(InputManagerClient.getInstance().isRouterOutputAssigned("R1", 0, 0));
        // Output 1, and so av2, is still free.
        assertFalse(server.isRouterOutputAssigned("R1", 0, 1));
        assertEquals("agent.9000://local/R1/level0/source3/video1", server.viewInputStatuses().get(0).getRequestedUri());

        // a destination of higher priority takes the input of one of lower priority
        Recorder second = new Recorder(5, Priority.NORMAL);
        InputManagerClient.getInstance().addDestination(second);
        assertEquals("assigned av2", second.next());
        Recorder urgent = new Recorder(6, Priority.HIGH);
        InputManagerClient.getInstance().addDestination(urgent);
        // The HIGH request takes av2 from the NORMAL one: first an unassignment, then the new
        // assignment.
        assertEquals("unassigned", second.next());
        assertEquals("assigned av2", urgent.next());
        assertEquals(6, router.getCrosspointStatus(1)[0]);
        // Once the urgent destination is withdrawn, second gets av2 back.
        InputManagerClient.getInstance().removeDestination(urgent);
        assertEquals("assigned av2", second.next());

        // the router output switched by someone else: the destination is told, then routed again
        router.setCrosspoints(7, 0, new int[] {0});
        assertEquals("unassigned", first.next());
        assertEquals("assigned av1", first.next());
        assertEquals(3, router.getCrosspointStatus(0)[0]);

        // a locked router output is reported, and the destination waits
        InputManagerClient.getInstance().removeDestination(second);
        router.lockCrosspoints(1, new int[] {0}, "held", null);
        Recorder third = new Recorder(4, Priority.NORMAL);
        InputManagerClient.getInstance().addDestination(third);
        assertEquals("DESTINATION_LOCKED", third.next());
        // third waits as the one unresolved destination.
        assertEquals(1, server.debugGetUnresolvedDestinationsCount());

        // level disabled: a request fails; enabled again: it is routed
        router.unlockCrosspoints(1, new int[] {0});
        router.setLevelEnabled(0, false);
        // Forces a retry now instead of waiting for the next scheduled one.
        server.debugResolveNow();
        assertEquals("ROUTER_CONTROL_ERROR", third.next());
        router.setLevelEnabled(0, true);
        // No forced retry is needed here: enabling the level is enough for third to be routed.
        assertEquals("assigned av2", third.next());
        assertEquals(4, router.getCrosspointStatus(1)[0]);
        assertEquals(0, server.debugGetUnresolvedDestinationsCount());

        // the router agent restarts: the new router is found and gets the crosspoint again
        RouterAgent agent = (RouterAgent) launcher.getAgents().get(0);
        agent.stop();
        Thread.sleep(1500);
        agent.start(new String[0]);
        // The restarted agent holds a new R1, so the reference is fetched again.
        router = (LogicalRouterImpl) RouterManager.getInstance().getLogicalRouter("R1");
        assertEquals("unassigned", first.next());
        assertEquals("assigned av1", first.next());
        assertEquals(3, router.getCrosspointStatus(0)[0]);
    }
}
