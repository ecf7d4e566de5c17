/*
 * Serves router R1 through RouterServiceJMX, set as the manager's service class before the manager
 * starts. The tests drive it from a remote JMX connection on port 8086 in three ways: a typed
 * MBean proxy, RouterClientJMX, and the router locator. setUp registers one notification listener
 * that puts every RouterCommandNotification into a shared queue, and next takes from that queue.
 * Notifications left over from one test can therefore reach the next, so each check searches for a
 * matching command instead of taking the first one. The manager and R1 are shared by all tests, so
 * later tests start from whatever routes, labels and aliases earlier tests left.
 */
package com.briberia.adapters.agent.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.adapters.agent.router.locator.RouterLocator;
import com.briberia.adapters.agent.router.locator.RouterLocatorManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.net.URIEncoder;
import com.briberia.icontrol.routers.common.CrosspointImpl;
import com.briberia.icontrol.routers.common.Lock;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.SalvoImpl;
import com.briberia.icontrol.routers.common.client.RouterClient;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.commands.GroupCommand;
import com.briberia.icontrol.routers.common.commands.RouterCommand;
import com.briberia.icontrol.routers.common.commands.SourceLabelCommand;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.exceptions.LockException;

/** Router R1 (8 sources, 4 destinations, levels 5 and 7) served over JMX on 8086, as the start serves it. */
public class RouterServiceJMXTest {

    /**
     * JMX service URL of the local server on port 8086, kept as a string for RouterClientJMX.
     */
    private static final String URL = MBeanUtils.getURL("127.0.0.1", "8086").toString();

    /**
     * Unbounded queue, filled on the JMX notification thread and drained by next on the test
     * thread.
     */
    private static final BlockingQueue<RouterCommandNotification> notified = new LinkedBlockingQueue<RouterCommandNotification>();

    /** When the last command next() found was sent. */
    private static long sent;

    private static LogicalRouter router;

    private static RouterServiceJMXMBean proxy;

    @BeforeClass
    public static void setUp() throws Exception {
        RouterTestDatabase.useWithMasterJmx();
        // Set before the manager starts, so that the manager serves its routers through
        // RouterServiceJMX.
        System.setProperty(RouterManager.SERVICE_CLASS_PROPERTY, RouterServiceJMX.class.getName());

        RouterManagerData data = new RouterManagerData("Test");
        LogicalRouterData r1 = new LogicalRouterData(3, "R1", null, 8, 4);
        r1.getLevels().add(new LogicalLevelData(5, 8, 4));
        r1.getLevels().add(new LogicalLevelData(7, 8, 4));
        data.getLogicalRouters().add(r1);
        RouterManager.getInstance().addLogicalRouters(data);
        RouterManager.getInstance().start();
        router = RouterManager.getInstance().getLogicalRouter("R1");

        MBeanServerConnection connection = JMXConnectorFactory.connect(MBeanUtils.getURL("127.0.0.1", "8086"))
                .getMBeanServerConnection();
        // Built the same way as the service names its MBean: prefix, URI-encoded router name,
        // closing quote.
        ObjectName name = new ObjectName(RouterServiceJMX.ROUTER_MBEAN_NAME + URIEncoder.encodeURI("R1") + "\"");
        connection.addNotificationListener(name,
                (n, h) -> notified.add((RouterCommandNotification) n), null, null);
        // The last argument makes the proxy also a NotificationEmitter; the listener above is
        // registered on the connection directly.
        proxy = JMX.newMBeanProxy(connection, name, RouterServiceJMXMBean.class, true);
    }

    /** The next notified command of the type, alone or in a group, that the test accepts. */
    private static <T> T next(Class<T> type, Predicate<T> test) throws InterruptedException {
        // Each poll waits up to 5 s, and a null poll ends the search with an AssertionError. Group
        // commands are unpacked, so a matching command inside a group is found too. Notifications
        // that do not match are consumed and discarded.
        for (RouterCommandNotification n = notified.poll(5, TimeUnit.SECONDS); n != null; n = notified.poll(5, TimeUnit.SECONDS)) {
            RouterCommand cmd = n.getCommand();
            for (RouterCommand one : cmd instanceof GroupCommand ? ((GroupCommand) cmd).getCommands() : new RouterCommand[] {cmd}) {
                if (type.isInstance(one) && test.test(type.cast(one))) {
                    sent = n.getTimeStamp();
                    return type.cast(one);
                }
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " notified");
    }

    /** J5: a crosspoint and a label set over JMX are held by the router and notified after the quiet delay. */
    @Test
    public void crosspointAndLabelOverJmx() throws Exception {
        long start = System.currentTimeMillis();
        // Sets the label of source 3 on level 5, then routes source 3 to destination 1 on level 7.
        // Level 7 is the second level, so it is index 1 of the status array.
        proxy.setSourceLabel(5, 3, "CAM 4");
        proxy.setCrosspoints(3, 1, new int[] {7});
        assertEquals(3, router.getCrosspointStatus(1)[1]);
        assertEquals("CAM 4", router.getSourceLabels(5)[3]);
        next(SourceLabelCommand.class, c -> c.getLevel() == 5 && "CAM 4".equals(c.getLabels()[0]));
        next(CrosspointCommand.class, c -> c.getSource() == 3 && c.getDest() == 1 && c.getLevel() == 7);
        // The crosspoint notification must be stamped at least 200 ms after the calls began, so it
        // cannot have been sent straight after the change.
        assertTrue(sent - start >= 200);
    }

    /** J5: locks, salvos and aliases (kept by level ID, level 7 being the second) over JMX. */
    @Test
    public void locksSalvosAndAliasesOverJmx() throws Exception {
        // Locks destination 2 on level 5 with the text held, which the LockException message is
        // expected to contain; after unlocking, the same set succeeds and level 5, index 0, holds
        // source 1.
        proxy.lockCrosspoints(2, new int[] {5}, "held", null);
        try {
            proxy.setCrosspoints(1, 2, new int[] {5});
            fail("set on a locked destination");
        } catch (LockException e) {
            assertTrue(e.getMessage().contains("held"));
        }
        proxy.unlockCrosspoints(2, new int[] {5});
        proxy.setCrosspoints(1, 2, new int[] {5});
        assertEquals(1, router.getCrosspointStatus(2)[0]);

        // Salvo S in category Cat routes source 6 to destination 0 on both levels, so taking it
        // sets both entries of destination 0's status to 6.
        proxy.addSalvo("Cat", new SalvoImpl("S", Arrays.asList(new CrosspointImpl(6, 0, new int[] {5, 7}))));
        proxy.takeSalvo("Cat", "S", false, null);
        assertArrayEquals(new int[] {6, 6}, router.getCrosspointStatus(0));

        // Proxy data indexes aliases by level position, then by source, so source 2 on level 7 is
        // found at [1][2].
        proxy.setSrcAliases(7, 2, new String[][] {{"a", "b"}});
        assertArrayEquals(new String[] {"a", "b"}, proxy.getProxyData().m_sourceAliasLabels[1][2]);
    }

    /** J6: the client's cache follows the notifications and its setters reach the router. */
    @Test
    public void clientFollowsTheRouter() throws Exception {
        RouterClientJMX client = new RouterClientJMX("R1", URL);
        BlockingQueue<PropertyChangeEvent> crosspoints = new LinkedBlockingQueue<PropertyChangeEvent>();
        // The event name starts with the router name; only crosspoint events are queued.
        client.getPropertyHandler().addPropertyChangeListener("R1ROUTER_CLIENT_CROSSPOINT_EVENT", crosspoints::add);
        client.init();
        // Waits up to about 5 s for the client to find the router before using its cache.
        for (int i = 0; i < 100 && client.getRouter() == null; i++) {
            Thread.sleep(50);
        }
        // Reads the current source of destination 3 on level 7 (index 1) first, because earlier
        // tests may have routed it. Two events are then expected in order: type 1 carrying the
        // source left, then type 0 carrying the new source 4.
        int old = client.getCrosspointStatus(3)[1];
        client.setCrosspoints(4, 3, new int[] {7});
        CrosspointCommand left = (CrosspointCommand) crosspoints.poll(5, TimeUnit.SECONDS).getNewValue();
        CrosspointCommand set = (CrosspointCommand) crosspoints.poll(5, TimeUnit.SECONDS).getNewValue();
        assertEquals(Arrays.asList(old, 1), Arrays.asList(left.getSource(), left.getType()));
        assertEquals(Arrays.asList(4, 0), Arrays.asList(set.getSource(), set.getType()));
        assertEquals(4, client.getCrosspointStatus(3)[1]);

        // A lock set through the client on destination 0, level 7 must show up among the router's
        // locks. It is released directly on the router so that later tests are not blocked by it.
        client.lockCrosspoints(0, new int[] {7}, "mine", null);
        Lock lock = (Lock) router.getLocks().next();
        assertEquals(Arrays.asList(0, 7), Arrays.asList(lock.getDestId(), lock.getLevelId()));
        router.unlockCrosspoints(0, new int[] {7});

        // The alias for source 1 on level 7 reaches the client's cache asynchronously, so the test
        // waits up to about 5 s for entry [1][1] to stop being empty.
        client.setSrcAliases(7, 1, new String[][] {{"x"}});
        for (int i = 0; i < 100 && client.getSourceAlias()[1][1].length == 0; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(new String[] {"x"}, client.getSourceAlias()[1][1]);
        client.stop();
    }

    /** The locator of 014 and 016 hands over a started client of the router. */
    @Test
    public void locatorFindsTheRouter() throws Exception {
        // The listener receives the client once R1 is found, and the test waits up to 10 s for it.
        // It then routes source 7 to destination 3 on level 5 through that client and checks the
        // manager's router.
        RouterLocator locator = RouterLocatorManager.getRouterLocatorFactory().createRouterLocator("R1", false);
        BlockingQueue<RouterClient> found = new LinkedBlockingQueue<RouterClient>();
        locator.addListener(found::add);
        RouterClient client = found.poll(10, TimeUnit.SECONDS);
        assertNotNull(client);
        assertEquals("R1", client.getRouterName());
        client.getRouter().setCrosspoints(7, 3, new int[] {5});
        assertEquals(7, router.getCrosspointStatus(3)[0]);
        client.stop();
    }
}
